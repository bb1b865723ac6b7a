package com.galmenix.android.sdk.module.common.uploader;

/**
 * 一次上传成功的结果。
 */
public class HHUploadResponse {
    /**
     * 本地文件路径，与 HHUploader.addFilePath 传入的一致
     */
    public String filePath;
}
