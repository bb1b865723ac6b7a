/*
 * Runs the account screens under Robolectric against the test server of the ServerTest base. Each
 * test starts an activity, types into its fields and clicks. It then checks the toasts, alert
 * dialogs and started intents, and the values stored in PreferUtils. Accounts come from the
 * inherited register helper and log in with the phone's last four digits as the password. Login,
 * SMS codes, downloads and the IM connection end asynchronously, so checks wait through Screens
 * with timeouts instead of asserting at once.
 */
package com.selbetor.roundoctor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.activity.FindPsdActivity;
import com.selbetor.roundoctor.activity.LoginActivity;
import com.selbetor.roundoctor.activity.MainActivity;
import com.selbetor.roundoctor.activity.ModifyPsdActivity;
import com.selbetor.roundoctor.activity.RegisterActivity;
import com.selbetor.roundoctor.activity.SplashActivity;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.testsupport.Ids;
import com.selbetor.testsupport.Screens;
import com.selbetor.testsupport.ServerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

import retrofit.RetrofitError;

/** Start, login, register, find and change password, and the update, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {
    /**
     * The app's preference singleton. Tests seed it with a stored account and read back what the
     * screens wrote.
     */
    private PreferUtils prefs;

    @Before
    public void cleanState() {
        prefs = PreferUtils.getIntance();
        // Marks the app as already used before each test.
        prefs.setIsFirstUse(false);
    }

    @After
    public void leave() {
        // Republishes version 1 after each test, so the version 2 published by the update test
        // does not raise an update dialog in a later one.
        server.publishAppVersion(1, "1.0", "首个版本");
    }

    @Test
    public void splashRefreshesAStoredAccountIntoMainElseOpensLogin() {
        SplashActivity splash = start(SplashActivity.class);
        Screens.idle(2000);
        // With no stored account, the splash ends on the login screen.
        assertEquals(LoginActivity.class, Screens.follow(splash).getClass());
        // A stored conflict flag also leads to login, and the splash finishes so that Back does
        // not return to it.
        prefs.setConflict(true);
        SplashActivity afterConflict = start(SplashActivity.class);
        Screens.idle(2000);
        assertEquals(LoginActivity.class, Screens.follow(afterConflict).getClass());
        assertTrue("the splash leaves the back stack", afterConflict.isFinishing());

        String id = Ids.idCard("19800101", 11);
        register("13700000001", id, "李明");
        // Stores a valid account: the password is the last four digits of the phone.
        prefs.setUserPhone("13700000001");
        prefs.setPassword("0001");
        SplashActivity stored = start(SplashActivity.class);
        // The refresh of a stored account logs in to IM. The test waits up to 20 s for that
        // connection before it looks for the next screen.
        Screens.waitUntil("the IM login of the refresh", () -> EMChatManager.getInstance().isConnected(), 20000);
        assertEquals(MainActivity.class.getName(), nextScreen(stored));
        // The refreshed user is loaded into the application object.
        assertEquals(id, RounDoctorApplication.getInstance().getRegisterUser().getIdCardNo());

        prefs.setPassword("9999"); // changed on another phone
        // Because the server now refuses the stored password, the splash opens login instead of
        // main.
        assertEquals(LoginActivity.class.getName(), nextScreen(start(SplashActivity.class)));
    }

    @Test
    public void loginStoresTheUserAndOpensMain() {
        String id = Ids.idCard("19800102", 13);
        register("13700000002", id, "王芳");
        // The inherited logIn returns the screen the login leads to, which must be main.
        assertEquals(MainActivity.class, logIn("13700000002", "0002").getClass());
        // A successful login writes the id, phone and password to the preferences and leaves the
        // login type false.
        assertEquals(id, prefs.getIdCardNo());
        assertEquals("13700000002", prefs.getUserPhone());
        assertEquals("0002", prefs.getPassword());
        assertFalse(prefs.getLoginType());
        // The user row is written to the database kept for that ID. The selected patient starts as
        // the user themselves.
        assertEquals("王芳", RegisterUserDao.getInstance(id).getIdCardNo(id).getName());
        assertEquals("王芳", PatientDao.getInstance(id).getPatientByPatid(prefs.getSelectedPatid(id)).getName());
        assertNotNull(RounDoctorApplication.getInstance().getToken());
    }

    @Test
    public void loginErrorsAreShown() {
        register("13700000003", Ids.idCard("19800103", 15), "赵强");
        LoginActivity login = start(LoginActivity.class);
        // These three input errors are caught on the screen. The toast is there at once and the
        // server is not called.
        logInWith(login, "", "1");
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        logInWith(login, "1370000", "1");
        assertEquals("手机号码有误", ShadowToast.getTextOfLatestToast());
        logInWith(login, "13700000003", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // A wrong password is reported by the server, so the message comes as a dialog and the
        // test waits for it.
        logInWith(login, "13700000003", "9999");
        assertEquals("手机号码或者密码错误，请您确认后再登录", message(awaitDialog()));

        // An unregistered phone raises a dialog. Its positive button opens registration and passes
        // the typed phone as the "Phone" extra.
        logInWith(login, "13700000099", "0099");
        AlertDialog sign = awaitDialog();
        assertEquals("您输入的手机号还未注册，请先注册再登录", message(sign));
        sign.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(1);
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("13700000099", register.getStringExtra("Phone"));
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Publishes version 2, which is newer than the running 1.0, so the login screen offers the
        // update.
        server.publishAppVersion(2, "2.0", "修复了心电上传的问题");
        // External storage must be mounted, because the package is downloaded into the app's
        // external Downloads directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoginActivity login = start(LoginActivity.class);
        AlertDialog update = awaitDialog();
        assertEquals("修复了心电上传的问题", message(update));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The install intent only comes after the download, so the test waits for it.
        Intent install = next(login);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data is a content URI from FileProvider, so the installer needs the read-grant flag
        // to open it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file is named after the version name: version "2.0" gives update_2.0.apk.
        File apk = new File(login.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_2.0.apk");
        assertEquals(FileProvider.getUriForFile(login, "com.selbetor.roundoctor.provider", apk), install.getData());
        // Opening the file as a zip and finding the server's entry shows that the whole package
        // was downloaded.
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull("the server's package", zip.getEntry("assets/version.json"));
        }
        // awaitDialog resets only the latest-dialog reference, while every shown dialog stays
        // listed. Counting the update messages therefore catches a second update dialog.
        assertEquals("one update dialog", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "修复了心电上传的问题".equals(message((AlertDialog) d))).count());
    }

    @Test
    public void registerWithSmsCodeThenLogInWithLastFourDigits() {
        String id = Ids.idCard("19900304", 21);
        LoginActivity login = start(LoginActivity.class);
        // The phone typed on the login screen is carried into registration by the register link.
        type(login, R.id.login_username, "13700000004");
        login.findViewById(R.id.login_register_info).performClick();
        RegisterActivity reg = (RegisterActivity) Screens.follow(login);
        assertEquals("13700000004", text(reg, R.id.register_phonenum));
        reg.findViewById(R.id.register_veribtn).performClick();
        // The code is read back from the server only after the toast confirms that it was sent.
        Screens.waitUntil("the SMS code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 10000);
        register(reg, "周杰", id, server.lastSmsCode("13700000004"), true);
        // The registration asks for a confirmation dialog. Its positive button lets the
        // registration go on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil("the end of registration", reg::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // The result is RESULT_OK, and the first-registration flag is set for the new ID.
        assertTrue(prefs.isFirstRegister(id));

        // Robolectric does not hand the result back by itself, so the test delivers it with the
        // intent login used to start registration. Login then fills in the phone.
        shadowOf(login).receiveResult(reg.getIntent(), Activity.RESULT_OK, null);
        assertEquals("13700000004", text(login, R.id.login_username));
        // The password "0004" is the last four digits of "13700000004".
        logInWith(login, "13700000004", "0004");
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        assertEquals(id, prefs.getIdCardNo());
    }

    @Test
    public void registerInputErrorsAreShown() {
        RegisterActivity reg = start(RegisterActivity.class);
        type(reg, R.id.register_phonenum, "13700000005");
        // The bogus code "123456" is enough here, because each error stops on the screen before
        // any server call. Each call breaks one more field: first the name, then the ID number,
        // then the unticked agreement.
        register(reg, "周杰3", Ids.idCard("19900305", 23), "123456", true);
        assertEquals("姓名应为英文或汉字", ShadowToast.getTextOfLatestToast());
        register(reg, "周杰", "110101199003052300", "123456", true);
        assertEquals("身份证号不符合规则，请确认", ShadowToast.getTextOfLatestToast());
        register(reg, "周杰", Ids.idCard("19900305", 23), "123456", false);
        assertEquals("请您仔细阅读协议并同意", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findPasswordWithSmsCodeChangesItOnTheServer() {
        String id = Ids.idCard("19800106", 17);
        register("13700000006", id, "孙丽");
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_forget_psd).performClick();
        FindPsdActivity find = (FindPsdActivity) Screens.follow(login);
        type(find, R.id.findpsd_phonenum, "13700000006");
        find.findViewById(R.id.findpsd_veribtn).performClick();
        Screens.waitUntil("the SMS code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Fills the code, ID, new password and its repeat in one call to type.
        type(find, R.id.findpsd_vericode, server.lastSmsCode("13700000006"), R.id.findpsd_idcardno, id,
                R.id.findpsd_psd, "abc123", R.id.findpsd_okpsd, "abc123");
        find.findViewById(R.id.findpsd_savebtn).performClick();
        Screens.waitUntil("the change", find::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        // The new password is accepted by the server, and assertRefused checks that the old one
        // now gets a 400.
        assertNotNull(authorize("13700000006", "abc123"));
        assertRefused("13700000006", "0006");
    }

    @Test
    public void findPasswordCodeAskedAgainAfterAFailureCountsDownOnce() {
        register("13700001920", Ids.idCard("19800120", 27), "郑华");
        FindPsdActivity find = start(FindPsdActivity.class);
        type(find, R.id.findpsd_phonenum, "13700001920");
        pointAppAt("http://127.0.0.1:1/roundoctor"); // nothing answers there
        find.findViewById(R.id.findpsd_veribtn).performClick();
        // A code request to an unreachable address fails with a dialog.
        assertEquals("由于网络等原因，获取验证码失败", message(awaitDialog()));
        // url() is the test server again, so the second request succeeds.
        pointAppAt(url());
        long tapped = System.currentTimeMillis();
        find.findViewById(R.id.findpsd_veribtn).performClick();
        // The button shows "Ns后获取" and must not fall faster than one second per second. After 3.4
        // s, seconds is 3, so N must be at least 56. A countdown at double speed would show about
        // 53 and fail.
        Screens.waitUntil("three seconds of countdown", () -> System.currentTimeMillis() - tapped > 3000, 10000);
        String shown = ((Button) find.findViewById(R.id.findpsd_veribtn)).getText().toString();
        long seconds = (System.currentTimeMillis() - tapped) / 1000;
        assertTrue(shown + " after " + seconds + " s", Integer.parseInt(shown.replace("s后获取", "")) >= 59 - seconds);
    }

    @Test
    public void findPasswordTellsWhenTheCodeCannotBeChecked() {
        String id = Ids.idCard("19800127", 29);
        register("13700001927", id, "冯雪");
        FindPsdActivity find = start(FindPsdActivity.class);
        type(find, R.id.findpsd_phonenum, "13700001927");
        find.findViewById(R.id.findpsd_veribtn).performClick();
        Screens.waitUntil("the SMS code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 10000);
        type(find, R.id.findpsd_vericode, server.lastSmsCode("13700001927"), R.id.findpsd_idcardno, id,
                R.id.findpsd_psd, "abc123", R.id.findpsd_okpsd, "abc123");
        pointAppAt("http://127.0.0.1:1/roundoctor"); // the network is gone
        find.findViewById(R.id.findpsd_savebtn).performClick();
        // When the server cannot be reached at save, the screen shows the wrong-code message.
        assertEquals("您输入的验证码错误", message(awaitDialog()));
    }

    @Test
    public void changePasswordWithTheOldOne() {
        register("13700000007", Ids.idCard("19800107", 19), "钱伟");
        logIn("13700000007", "0007");
        ModifyPsdActivity modify = start(ModifyPsdActivity.class);
        changePassword(modify, "1234", "xyz789");
        // A wrong old password is reported by the server in a dialog.
        assertEquals("修改密码失败，原因：原密码错误", message(awaitDialog()));
        changePassword(modify, "0007", "xyz789");
        // With the right old password the screen finishes and shows a toast. The new password then
        // replaces the stored one and is the only one the server accepts.
        Screens.waitUntil("the change", modify::isFinishing, 20000);
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("xyz789", prefs.getPassword());
        assertNotNull(authorize("13700000007", "xyz789"));
        assertRefused("13700000007", "0007");
    }

    @Test
    public void grantingThePermissionsLogsTheStoredAccountIn() {
        register("13700000008", Ids.idCard("19800108", 25), "吴刚");
        prefs.setUserPhone("13700000008");
        prefs.setPassword("0008");
        // Denying READ_PHONE_STATE makes the login screen ask for permissions when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = start(LoginActivity.class);
        String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        // Drops any activity that was started before the grant, so nextScreen below sees only what
        // the grant leads to.
        shadowOf(login).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] allGranted = new int[asked.length]; // PERMISSION_GRANTED is 0
        // Calls the callback directly with the request code the activity used. With all
        // permissions granted, the stored account logs in.
        login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode, asked, allGranted);
        assertEquals(MainActivity.class.getName(), nextScreen(login));
    }

    /**
     * Passes only if authorize throws a RetrofitError with status 400. If authorize returns, the
     * AssertionError is not a RetrofitError, so it escapes the catch and fails the test.
     */
    private void assertRefused(String user, String password) {
        try {
            authorize(user, password);
            throw new AssertionError("the old password still works");
        } catch (RetrofitError expected) {
            assertEquals(400, expected.getResponse().getStatus());
        }
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Waits for the next activity that the given one starts. */
    private static Intent next(Activity from) {
        // Peeks first, so that the wait does not consume the intent. The get then removes it, so a
        // later call waits for the following one.
        Screens.waitUntil("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null, 20000);
        return shadowOf(from).getNextStartedActivity();
    }

    private static String nextScreen(Activity from) {
        return next(from).getComponent().getClassName();
    }

    /** Waits for the next alert dialog; a later call waits for a newer one. */
    private static AlertDialog awaitDialog() {
        Screens.waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the latest dialog here is what makes the next call wait for a new one.
        ShadowAlertDialog.reset();
        return d;
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a missing message into "null", so comparisons do not throw.
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static void logInWith(LoginActivity login, String user, String password) {
        type(login, R.id.login_username, user, R.id.login_psd, password);
        login.findViewById(R.id.login_btn).performClick();
    }

    private static void register(RegisterActivity reg, String name, String id, String code, boolean agree) {
        // The agreement box is set on every call, so passing false clears a tick left by an
        // earlier call.
        type(reg, R.id.register_name, name, R.id.register_idcardno, id, R.id.register_vericode, code);
        ((CheckBox) reg.findViewById(R.id.register_agree_cb)).setChecked(agree);
        reg.findViewById(R.id.register_savebtn).performClick();
    }

    private static void changePassword(ModifyPsdActivity modify, String old, String fresh) {
        type(modify, R.id.modifypsd_oldpsd, old, R.id.modifypsd_newpsd, fresh, R.id.modifypsd_okpsd, fresh);
        modify.findViewById(R.id.modifypsd_save).performClick();
    }

    /** Types into the fields: id, text, id, text, ... */
    private static void type(Activity a, Object... idsAndTexts) {
        // The ids must be Integer (boxed R.id values) and the texts String, in pairs. An odd count
        // or a swapped pair throws.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /**
     * Package-private, so the main screen tests can read the login field too.
     */
    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }
}
