/*
 * Application object that starts shared services when the process begins and keeps the signed-in
 * user's state in memory, backed by per-user DAOs. onCreate stores the singleton, initialises
 * preferences, builds the server URL from manifest metadata, then sets up crash handling, EaseUI
 * and the HHDoctor SDK. The token, registered user and account setters write through to DAOs keyed
 * by the id card number kept in preferences, and getToken lazily reads back from storage. closeDB
 * resets those DAOs and closes the database, and logInfo reports the app version and OS release on
 * a background thread.
 */
package com.selbetor.roundoctor;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.galmenix.android.sdk.HHDoctor;
import com.galmenix.android.sdk.config.HHPushConfig;
import com.galmenix.android.sdk.config.HHSDKOptions;
import com.selbetor.model.domain.enumutil.AppType;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.interfaces.inter_other.SelbetorTokenFree;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.dao.AppNotificationMessageDao;
import com.selbetor.roundoctor.dao.DbOpenHelper;
import com.selbetor.roundoctor.dao.ECGDao;
import com.selbetor.roundoctor.dao.HHFamliyMemberDao;
import com.selbetor.roundoctor.dao.OAuthTokenDao;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.galmenix.CallbackAct;
import com.selbetor.roundoctor.service.EaseUI;
import com.selbetor.roundoctor.utils.CrashHandler;
import com.selbetor.roundoctor.utils.LocationService;
import com.selbetor.roundoctor.utils.PreferUtils;

import java.util.Set;

public class RounDoctorApplication extends MultiDexApplication {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static RounDoctorApplication instance;
    private AuthToken token = null;
    private RegisteredUser registerUser;
    private HHAccount hhAccount;
    private BDLocation lastLocation;
    public LocationService locationService;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must run first, because the server URL and every later PreferUtils call in this class
        // depend on it.
        PreferUtils.init(this);
        this.locationService = new LocationService(instance);
        ApplicationInfo appInfo = null;
        try {
            // Without the GET_META_DATA flag, metaData is not filled in.
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String host = appInfo.metaData.getString("SERVER_HOST");
        String hostUrl = appInfo.metaData.getString("SERVER_HOST_URL");
        // The base URL is a plain concatenation of the two metadata values, so host "a" and URL
        // "/b" give "a/b".
        PreferUtils.getIntance().setServerUrl(host + hostUrl);
        CrashHandler.getInstance().init(instance);
        EaseUI.getInstance().init(instance);
        initSDK();
    }

    private void initSDK() {
        HHSDKOptions options = new HHSDKOptions("YOUR_HH_SDK_PRODUCT_ID");
        HHPushConfig pushConfig = new HHPushConfig();
        // Tapping a push notification opens CallbackAct.
        pushConfig.notificationEntrance = CallbackAct.class;
        pushConfig.xmAppId = "YOUR_XIAOMI_APP_ID";
        pushConfig.xmAppKey = "YOUR_XIAOMI_APP_KEY";
        pushConfig.hwCertificateName = "PushHuaweiForWWKYuanyuan";
        pushConfig.xmCertificateName = "PushXiaomiForWWKYuanyuan";
        // Runs the SDK in release mode, with camera use enabled and its screens locked to
        // portrait.
        options.isDebug = false;
        options.dev = false;
        options.pushConfig = pushConfig;
        options.isOpenCamera = true;
        options.mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        HHDoctor.init(getApplicationContext(), options);
    }

    public static RounDoctorApplication getInstance() {
        return instance;
    }

    public AuthToken getToken() {
        String userId = PreferUtils.getIntance().getIdCardNo();
        // Reads from storage only while nothing is cached and a user id exists. After that, the
        // cached token is returned without rechecking the id, and null comes back when no id is
        // stored.
        if (this.token == null && !TextUtils.isEmpty(userId)) {
            this.token = OAuthTokenDao.getIntance(userId).getAuthToken();
        }
        return this.token;
    }

    public void setToken(AuthToken token) {
        this.token = token;
        String userId = PreferUtils.getIntance().getIdCardNo();
        // The token is always kept in memory but is persisted only when a user id is known.
        if (!TextUtils.isEmpty(userId)) {
            OAuthTokenDao.getIntance(userId).saveAuthToken(this.token);
        }
    }

    public RegisteredUser getRegisterUser() {
        return this.registerUser;
    }

    public void setRegisterUser(RegisteredUser registerUser) {
        this.registerUser = registerUser;
        String userId = PreferUtils.getIntance().getIdCardNo();
        if (!TextUtils.isEmpty(userId)) {
            RegisterUserDao.getInstance(userId).saveRegisterUser(this.registerUser);
            Set<Patient> patients = registerUser.getPatients();
            // Stored patients change only when the set is non-empty, so a null or empty set leaves
            // them untouched.
            if (patients != null && !patients.isEmpty()) {
                // Clears the stored patients first, so the table mirrors the new set instead of
                // keeping earlier entries.
                PatientDao.getInstance(userId).deletePatient();
                String selectedPatid = PreferUtils.getIntance().getSelectedPatid(userId);
                if (TextUtils.isEmpty(selectedPatid)) {
                    for (Patient patient : patients) {
                        PatientDao.getInstance(userId).savePatient(patient);
                    }
                    // With no prior selection, the first patient yielded by the set's iterator
                    // becomes selected, so the choice depends on the set's iteration order.
                    PreferUtils.getIntance().setSelectedPatid(userId, patients.iterator().next().getIdCardNo());
                } else {
                    for (Patient patient : patients) {
                        PatientDao.getInstance(userId).savePatient(patient);
                        // Writes back the same id when it is still present. If the stored id "A"
                        // is absent from patients {B, C}, the selection stays "A".
                        if (selectedPatid.equals(patient.getIdCardNo())) {
                            PreferUtils.getIntance().setSelectedPatid(userId, patient.getIdCardNo());
                        }
                    }
                }
            }
        }
    }

    public void setHhAccount(HHAccount hhAccount) {
        this.hhAccount = hhAccount;
        // Written to the family member DAO under the current id card number each time the account
        // is set.
        HHFamliyMemberDao.getInstance(PreferUtils.getIntance().getIdCardNo()).saveHHFamliyMember(this.hhAccount);
    }

    public HHAccount getHhAccount() {
        return this.hhAccount;
    }

    public void closeDB() {
        String userId = PreferUtils.getIntance().getIdCardNo();
        // Each per-user DAO is reset first, and the database helper is closed last.
        AppNotificationMessageDao.getAppInstance(userId).reset();
        ECGDao.getECGIntance(userId).reset();
        HHFamliyMemberDao.getInstance(userId).reset();
        OAuthTokenDao.getIntance(userId).reset();
        PatientDao.getInstance(userId).reset();
        RegisterUserDao.getInstance(userId).reset();
        DbOpenHelper.getInstance(userId).closeDB();
    }

    public BDLocation getLastLocation() {
        return this.lastLocation;
    }

    public void setLastLocation(BDLocation lastLocation) {
        this.lastLocation = lastLocation;
    }

    public void logInfo() {
        final String userId = PreferUtils.getIntance().getIdCardNo();
        if (!TextUtils.isEmpty(userId)) {
            final RounDoctorApplication application = this;
            // The upload is a network call, so it runs on a new thread rather than the caller's,
            // and any exception it raises is caught and not reported.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String version = null;
                    try {
                        // version stays null when the package info lookup fails.
                        if (application.getAppInfo() != null) {
                            version = application.getAppInfo().versionName;
                        }
                        String device = application.getDeviceInfo();
                        NetWorkService.createApi(SelbetorTokenFree.class, PreferUtils.getIntance().getServerUrl()).uploadInfo(AppType.anYYVideoDoctor.name(), userId, version, device);
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    public PackageInfo getAppInfo() {
        PackageManager pm = getPackageManager();
        try {
            // Flags 0 requests only the basic package info, which includes versionName.
            return pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getDeviceInfo() {
        // For example, a device on release 9 reports "Android 9".
        return "Android " + Build.VERSION.RELEASE;
    }
}
