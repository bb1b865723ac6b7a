package com.selbetor.testsupport;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.galmenix.android.sdk.config.NetEnvironmental;
import com.selbetor.model.domain.enumutil.AppType;
import com.selbetor.model.domain.enumutil.Gender;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_other.SelbeTorSms;
import com.selbetor.model.interfaces.inter_other.SelbeTorToken;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.util.MD5Util;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.StringUtil;
import com.selbetor.roundoctor.AppManager;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.activity.LoginActivity;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.stub.server.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Runs the stand-in server in-process on a free loopback port and points every setting of the app
 * (server URL, SDK base URL, IM) at it.
 */
public abstract class ServerTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app's singletons (DAOs, screen stack, IM client) outlive a test: each test starts and ends logged out. */
    @Before
    @After
    public void leaveNothingBehind() {
        EMChatManager.getInstance().logout();
        AppManager.getAppManager().finishAllActivity();
        RounDoctorApplication.getInstance().closeDB();
    }

    @Before
    public void pointAppAtServer() {
        // The person has granted what the screens ask for at run time.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        pointAppAt(server.baseUrl());
    }

    /** Points every server setting of the app (server URL, hosts derived from it, SDK base URL, IM) at url. */
    public static void pointAppAt(String url) {
        PreferUtils.getIntance().setServerUrl(url);
        CommUtils.refreshHosts(url);
        NetEnvironmental.setBaseUrl(url + "/hh/");
        EMChat.getInstance().setServerUrl(url);
    }

    protected String url() {
        return server.baseUrl();
    }

    /** Registers a user the way the register screen does (SMS code, register token, register); password = last four digits of the phone. */
    protected RegisteredUser register(String phone, String idCard, String name) {
        ResultPassHelper sms = NetWorkService.createApi(SelbeTorSms.class, url())
                .patientAppRegisterInConsumerVerify(phone, AppType.patientApp.getText());
        NetWorkService.createApi(SelbeTorSms.class, url()).verifyCode(sms.getValue(), server.lastSmsCode(phone));
        AuthToken token = NetWorkService.createApi(SelbeTorToken.class, url())
                .authorize(NetWorkService.client_credentials, "AppUserRegister", phone, sms.getValue());
        RegisteredUser user = new RegisteredUser();
        user.setCellPhone(phone);
        user.setIdCardNo(idCard);
        user.setName(name);
        user.setPassword(MD5Util.md5(StringUtil.getPhonePsd(phone)));
        user.setGender(StringUtil.getIntGender(idCard) == 0 ? Gender.male : Gender.female);
        return NetWorkService.createApi(SelbeTorRegisteredUser.class, url())
                .registerRegisteredUser(NetWorkService.bear + token.getAccess_token(), user, true, false);
    }

    /** Logs in through the login screen and returns the main screen that it opens. */
    protected Activity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_psd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        Screens.waitUntil("the main screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null, 20000);
        return Screens.follow(login);
    }

    /** A token of a registered user, as the app asks for one. */
    protected AuthToken authorize(String user, String password) {
        return NetWorkService.createApi(SelbeTorToken.class, url())
                .authorize(NetWorkService.client_credentials, "RegisteredUser", user, MD5Util.md5(password));
    }
}
