package com.selbetor.roundoctor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.interfaces.inter_other.SelbeTorToken;
import com.selbetor.model.util.MD5Util;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.RounDoctorApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Shared helpers: token refresh, network state, click throttling, version name, report bytes, and
 * the keys and hosts of the outside services.
 *
 * <p>Hosts: every outside address derives from the app's server URL (PreferUtils server URL, set
 * from the manifest meta-data SERVER_HOST + SERVER_HOST_URL), so they all point at the stand-in
 * server on this machine. The fields below are read directly by ExecutorThreadUtils, so they are
 * plain static fields: they are computed when this class is loaded (from the stored server URL,
 * or from {@link #DEFAULT_SERVER_URL} when none is stored yet) and computed again by every
 * {@link #refreshToken()} and by {@link #refreshHosts(String)}. ExecutorThreadUtils calls
 * refreshToken before it reads them, so they follow the current server URL.
 */
public class CommUtils {

    /** Used for the hosts until a server URL is stored. */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8089/roundoctor";

    /** WeChat open-platform app id (placeholder, like the app's other keys). */
    public static String WXapp_id = "YOUR_WECHAT_APP_ID";
    /** Video-doctor service secret for the CheckSum header (placeholder). */
    public static String hh_appSecret = "YOUR_HH_APP_SECRET";
    /** Video-doctor SDK product id (placeholder, the same one the Application passes to the SDK). */
    public static String hh_sdkProductId = "YOUR_HH_SDK_PRODUCT_ID";

    /** Host part of the ECG page address sent to the video doctor: the server URL. */
    public static String ecg_send_hhhost;
    /** Path of the ECG page; the query "?ecgNo=...&clientId=..." follows it. */
    public static String ecg_send_hhurl = "/hh/ecgView";
    /** Base URL of the video-doctor ECG upload API (SelbetorHHAccount.sendECGData2HH, POST "/"). */
    public static String hh_url;
    /** Base URL of the third-party ECG analysis (Nalon) API, Retrofit 2 style, ends with "/". */
    public static String nalon_url;

    /** Minimum time between two accepted clicks. */
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    static {
        refreshHosts(storedServerUrl());
    }

    private CommUtils() {
    }

    /**
     * Computes the host fields from the given server URL (a trailing "/" is ignored); null or
     * empty means {@link #DEFAULT_SERVER_URL}.
     */
    public static synchronized void refreshHosts(String serverUrl) {
        String base = TextUtils.isEmpty(serverUrl) ? DEFAULT_SERVER_URL : serverUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        ecg_send_hhhost = base;
        hh_url = base + "/hh/ecgUpload/";
        nalon_url = base + "/nalon/";
    }

    private static String storedServerUrl() {
        try {
            PreferUtils prefer = PreferUtils.getIntance();
            return prefer == null ? null : prefer.getServerUrl();
        } catch (Exception e) {
            // Preferences not set up yet (class loaded before the Application ran).
            return null;
        }
    }

    /**
     * Gets a new token from the server for the stored account, on the calling thread (never call
     * it on the main thread). The account is sent as LoginActivity and the start-up refresh send
     * it: the ID card number when the user logged in with it (login type true), else the phone
     * number, with the MD5 of the stored plain password. The token is also kept by the
     * Application. Returns null when no account or password is stored or the server gives none;
     * server and network errors are thrown as Retrofit's unchecked RetrofitError.
     */
    public static AuthToken refreshToken() {
        PreferUtils prefer = PreferUtils.getIntance();
        String serverUrl = prefer.getServerUrl();
        refreshHosts(serverUrl);
        String userId = prefer.getLoginType() ? prefer.getIdCardNo() : prefer.getUserPhone();
        String psd = prefer.getPassword();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(psd)) {
            return null;
        }
        AuthToken token = NetWorkService.createApi(SelbeTorToken.class, serverUrl).authorize(
                NetWorkService.client_credentials, "RegisteredUser", userId, MD5Util.md5(psd));
        if (token != null && RounDoctorApplication.getInstance() != null) {
            RounDoctorApplication.getInstance().setToken(token);
        }
        return token;
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isNetWorkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when at least one second has passed since the last accepted click; an accepted click
     * starts a new second.
     */
    public static synchronized boolean isNotFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    /**
     * The app's versionName, or "" when it cannot be read.
     */
    public static String getLocalVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The bytes of the PDF report of one measurement, for sharing. The report is found by its
     * measurement time (yyyyMMddHHmmss): PDFUtils2Device writes it as ECGDATA/PDF/&lt;time&gt;.pdf
     * next to ECGDATA/XML/&lt;time&gt;.xml. The patient id is not part of the file name (the report
     * is written before the record is filed under a patient); it is only logged when the file
     * is missing. Returns null when there is no such file.
     */
    public static byte[] inputStreamToByte(String yyyyMMddHHmmss, String patientId) {
        File file = new File(PDFUtils2Device.getPDFPath(yyyyMMddHHmmss));
        if (!file.isFile()) {
            System.out.println("ECG report not found: " + file.getPath() + " (patient " + patientId + ")");
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
