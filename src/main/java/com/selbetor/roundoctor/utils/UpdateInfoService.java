/*
 * Downloads an update APK on a background thread and hands its path to an AppInstallResult on the
 * main thread. downLoadFile resolves the URL first. A thread named apk-download then runs
 * download, which streams the body into a .part file, posts percent progress and renames the file
 * to its final name. Every UI change (progress, dismiss, install callback, toast) goes through
 * mainHandler, so the dialog is only touched on the main thread.
 */
package com.selbetor.roundoctor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selbetor.model.domain.model.AppVersion;
import com.selbetor.roundoctor.interfa.AppInstallResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new APK and hands it to the installer. The download runs on its own thread with
 * HttpURLConnection into the app's external files directory (Download/, covered by the
 * FileProvider's external-files-path), or into its files directory when there is no external
 * storage. The progress dialog shows percent (0..100); at the end it is dismissed and
 * {@link AppInstallResult#installApk(String)} is called on the main thread with the file path.
 * A failure dismisses the dialog and shows a toast.
 */
public class UpdateInfoService {

    /**
     * Milliseconds: up to 15 s to connect and 30 s of silence between reads. A timeout throws
     * inside download and ends in the failure toast.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final Context context;
    private final AppInstallResult installResult;
    /**
     * Bound to the main looper, so posts made from the download thread run where the
     * ProgressDialog may be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UpdateInfoService(Context context, AppInstallResult installResult) {
        this.context = context;
        this.installResult = installResult;
    }

    public void downLoadFile(final AppVersion version, final ProgressDialog progressDialog) {
        final String url = resolveUrl(version);
        // An unusable URL fails at once on the calling thread, without starting a thread.
        if (TextUtils.isEmpty(url)) {
            dismiss(progressDialog);
            ToastUtil.showShort(context, "下载地址无效，无法更新");
            return;
        }
        if (progressDialog != null) {
            // The max matches the 0..100 percent values posted by setProgress.
            progressDialog.setMax(100);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // download either returns the renamed APK or throws. Both outcomes reach the
                    // UI only through a post to the main thread, never from this thread.
                    final File apk = download(url, version, progressDialog);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss(progressDialog);
                            // With a null installResult the dialog is still dismissed and the file
                            // simply stays in the download directory.
                            if (installResult != null) {
                                installResult.installApk(apk.getAbsolutePath());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss(progressDialog);
                            ToastUtil.showShort(context, "下载失败，请稍候重试");
                        }
                    });
                }
            }
        }, "apk-download").start();
    }

    /**
     * The version's url; a relative one ("/files/app.apk") is taken against the app's server URL.
     */
    private String resolveUrl(AppVersion version) {
        // Null goes back to downLoadFile, which shows the invalid-address toast.
        if (version == null || TextUtils.isEmpty(version.getUrl())) {
            return null;
        }
        String url = version.getUrl().trim();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // A relative path needs a stored server URL; without one the result is null.
        String server = PreferUtils.getIntance().getServerUrl();
        if (TextUtils.isEmpty(server)) {
            return null;
        }
        // Keeps exactly one slash at the join: a server ending in "/" plus url "files/a.apk"
        // becomes server-without-slash + "/files/a.apk", and "/files/a.apk" gives the same result.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + (url.startsWith("/") ? url : "/" + url);
    }

    private File download(String url, AppVersion version, final ProgressDialog progressDialog) throws Exception {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // fallback inside internal storage.
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        // Characters other than letters, digits, '_', '.' and '-' become '_', so version "1.2
        // beta" is saved as update_1.2_beta.apk.
        String name = TextUtils.isEmpty(version.getVersionName())
                ? "update.apk" : "update_" + version.getVersionName().replaceAll("[^A-Za-z0-9_.-]", "_") + ".apk";
        File apk = new File(dir, name);
        // Bytes go to the .part file first. The final name appears only after the streams are
        // closed, so the installer is never given a half-written APK.
        File part = new File(dir, name + ".part");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("GET");
        InputStream in = null;
        OutputStream out = null;
        try {
            int code = conn.getResponseCode();
            // Any code other than 200 counts as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + code + " for " + url);
            }
            // This is -1 when the response gives no length. In that case total > 0 is false and
            // the dialog shows no progress until the final 100.
            final long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(part);
            byte[] buf = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                done += len;
                if (total > 0) {
                    // done is a long, so done * 100 cannot overflow for large files. For example,
                    // 4096 of 8192 bytes gives 50. lastPercent makes one post per whole-percent
                    // change instead of one per 8 KB chunk.
                    final int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        setProgress(progressDialog, percent);
                    }
                }
            }
            out.flush();
        } finally {
            // The streams and connection are released on errors too. A failing close also ends in
            // the failure toast.
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            conn.disconnect();
        }
        // File.renameTo does not replace an existing file on every platform, so an old APK with
        // the same name is deleted first.
        if (apk.exists() && !apk.delete()) {
            throw new IllegalStateException("cannot replace " + apk);
        }
        if (!part.renameTo(apk)) {
            throw new IllegalStateException("cannot rename " + part);
        }
        // Forces the bar to 100 even when no length was known.
        setProgress(progressDialog, 100);
        return apk;
    }

    /**
     * Called from the download thread; only the posted Runnable touches the dialog.
     */
    private void setProgress(final ProgressDialog progressDialog, final int percent) {
        if (progressDialog == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(percent);
            }
        });
    }

    /**
     * Static and null-tolerant, so both the success path and the failure path can call it whatever
     * state the dialog is in.
     */
    private static void dismiss(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
                // The window may already be gone with its activity.
            }
        }
    }
}
