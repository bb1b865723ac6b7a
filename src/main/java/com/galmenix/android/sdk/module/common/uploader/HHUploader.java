/*
 * Uploads local files one at a time on a single daemon thread and reports each file's progress and
 * outcome to listeners on the main looper. addFilePath records the path in pending, which blocks
 * duplicates, and queues upload. upload streams a multipart body whose length is fixed in advance,
 * then reads the server's HHModel answer. upload ends in succeed or fail, which remove the path
 * from pending and record it in uploaded or errorList. pending, uploaded and errorList are
 * therefore shared between caller threads and the worker.
 */
package com.galmenix.android.sdk.module.common.uploader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galmenix.android.sdk.config.NetEnvironmental;
import com.galmenix.android.sdk.core.net.NetParams;
import com.galmenix.android.sdk.model.HHModel;
import com.galmenix.android.sdk.module.init.ModuleInitializer;
import com.galmenix.android.sdk.module.user.UserSession;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 病历图片上传：文件路径排队，由一个后台线程逐个以 multipart/form-data POST 到
 * NetEnvironmental 的地址 + "upload"。进度、成功、失败都在主线程回调给监听者。失败的路径留在
 * getErrorList 中，addFilePath 重新排队即可重试。
 */
public class HHUploader {
    private static final HHUploader uploader = new HHUploader();
    /**
     * Each wait to connect or to read times out after 15 000 ms; the limit does not cover the
     * whole upload.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * With one worker thread, queued files are sent in turn, in the order addFilePath queued them;
     * as a daemon thread it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "hh-uploader");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<HHUploadListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> errorList = new CopyOnWriteArrayList<>();
    /**
     * Holds each path from addFilePath until succeed or fail removes it; addFilePath refuses a
     * path that is in here.
     */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /**
     * This set only grows, so hasUploaded stays true for the rest of the process even if the file
     * changes later.
     */
    private final Set<String> uploaded = Collections.synchronizedSet(new HashSet<String>());

    public static HHUploader getUploader() {
        return uploader;
    }

    /**
     * Queues the file. A path already queued or being sent is ignored; a failed one leaves the
     * error list and is sent again.
     */
    public void addFilePath(final String filePath) {
        // Set.add returns false for a path that is already pending, so a repeated call does
        // nothing; an empty or null path is dropped without any callback.
        if (TextUtils.isEmpty(filePath) || !pending.add(filePath)) return;
        // A retried path leaves the error list before it is queued, so getErrorList does not show
        // it while it is being sent.
        errorList.remove(filePath);
        executor.execute(() -> upload(filePath));
    }

    /**
     * A copy of the paths whose last upload failed.
     */
    public List<String> getErrorList() {
        return new ArrayList<>(errorList);
    }

    /**
     * True when the file was sent successfully in this process.
     */
    public boolean hasUploaded(String filePath) {
        return uploaded.contains(filePath);
    }

    public void addListener(HHUploadListener listener) {
        if (null != listener && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(HHUploadListener listener) {
        listeners.remove(listener);
    }

    private void upload(String filePath) {
        File file = new File(filePath);
        // A missing path and a directory are treated the same way; no connection is opened.
        if (!file.isFile()) {
            fail(filePath, "文件不存在");
            return;
        }
        HttpURLConnection conn = null;
        try {
            String boundary = "----HHUpload" + System.currentTimeMillis();
            byte[] head = multipartHead(boundary, file.getName());
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            long fileLength = file.length();

            conn = (HttpURLConnection) new URL(NetEnvironmental.getBaseUrl() + "upload").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Fixed-length streaming sends the body without buffering it, so the count must match
            // the bytes written exactly. For example, a 200-byte head, a 10 000-byte file and a
            // 40-byte tail give 10 240. If the file changes size while it is being read, the write
            // fails and ends in the catch below.
            conn.setFixedLengthStreamingMode(head.length + fileLength + tail.length);
            for (Map.Entry<String, String> header : NetParams.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Set after the common headers, so it replaces any Content-Type they carry.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Listeners see 0 before any byte is written; for an empty file this is the only
            // progress reported, because its read loop never runs.
            progress(filePath, 0);
            OutputStream out = conn.getOutputStream();
            out.write(head);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long sent = 0;
                int lastPercent = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    // Whole percent of the file sent: 8192 of 20 000 bytes gives 40. The
                    // zero-length check avoids a division by zero.
                    int percent = fileLength == 0 ? 100 : (int) (sent * 100 / fileLength);
                    // Posting only when the value changes keeps a large file from sending one
                    // main-looper message per 8 KB buffer.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress(filePath, percent);
                    }
                }
            } finally {
                in.close();
            }
            out.write(tail);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // For error codes the body comes on the error stream, which may be null; readAll then
            // returns an empty string.
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Any other code fails, other 2xx codes included, and the message carries the code,
            // e.g. "上传失败(500)".
            if (code != HttpURLConnection.HTTP_OK) {
                fail(filePath, "上传失败(" + code + ")");
                return;
            }
            // Gson returns null for an empty body, which the next branch turns into a plain
            // failure.
            HHModel<Object> model = new Gson().fromJson(body, new TypeToken<HHModel<Object>>() {}.getType());
            if (null == model) {
                fail(filePath, "上传失败");
            } else if (model.status != 200) {
                // Fills in "上传失败(status)" when the server sent no message.
                model.error();
                fail(filePath, model.error_msg);
            } else {
                HHUploadResponse response = new HHUploadResponse();
                response.filePath = filePath;
                succeed(response);
            }
        } catch (Exception e) {
            // Any exception, whether from the connection, the file or the JSON, ends with the same
            // network message.
            fail(filePath, "上传失败，请检查网络");
        } finally {
            if (null != conn) conn.disconnect();
        }
    }

    /**
     * The form fields "uid" and "token" (when a session is known) and the head of the "file"
     * part.
     */
    private byte[] multipartHead(String boundary, String fileName) throws Exception {
        StringBuilder sb = new StringBuilder();
        Context context = ModuleInitializer.getContext();
        if (null != context) {
            // Fields without a value, such as a token that is missing after logout, are left out
            // rather than sent as the text "null".
            for (Map.Entry<String, Object> field : UserSession.sessionParams(context).entrySet()) {
                if (null == field.getValue()) continue;
                sb.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                        .append(field.getValue()).append("\r\n");
            }
        }
        sb.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName.replace("\"", "")).append("\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\n");
        return sb.toString().getBytes("UTF-8");
    }

    private static String readAll(InputStream in) throws Exception {
        if (null == in) return "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void progress(final String filePath, final int percent) {
        // Listeners run on the main thread while the worker keeps sending; iterating the
        // copy-on-write list lets listeners be added or removed meanwhile.
        mainHandler.post(() -> {
            for (HHUploadListener l : listeners) l.onProgress(percent, filePath);
        });
    }

    private void succeed(final HHUploadResponse response) {
        uploaded.add(response.filePath);
        pending.remove(response.filePath);
        mainHandler.post(() -> {
            for (HHUploadListener l : listeners) l.onSuccess(response);
        });
    }

    private void fail(final String filePath, final String error) {
        // Only the worker thread calls fail, so the contains check keeps duplicates out of the
        // list.
        if (!errorList.contains(filePath)) errorList.add(filePath);
        pending.remove(filePath);
        mainHandler.post(() -> {
            for (HHUploadListener l : listeners) l.onFail(error, filePath);
        });
    }
}
