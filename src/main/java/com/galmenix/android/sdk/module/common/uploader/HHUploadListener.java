/*
 * HHUploader posts these for each file; progress is a whole percentage and error is a message.
 */
package com.galmenix.android.sdk.module.common.uploader;

/**
 * 上传回调，都在主线程调用。
 */
public interface HHUploadListener {
    void onSuccess(HHUploadResponse response);

    void onFail(String error, String file);

    void onProgress(int progress, String file);
}
