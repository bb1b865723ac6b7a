package com.galmenix.android.sdk.model;

import com.galmenix.android.sdk.module.common.uploader.HHUploader;

import java.io.Serializable;

/**
 * 病历图片：imageurl 为本地文件路径（待上传）或服务端地址（已上传）。
 */
public class HHCaseImageModel implements Serializable {
    public String imageurl;
    /**
     * 缩略图地址，可为空
     */
    public String smallurl;

    /**
     * The thumbnail address, or the image itself when there is none.
     */
    public String getSmallUrl() {
        return smallurl == null || smallurl.isEmpty() ? imageurl : smallurl;
    }

    /**
     * True for a server address, or for a local file that the uploader has sent in this process.
     */
    public boolean haveUpload() {
        if (imageurl == null) return false;
        return imageurl.startsWith("http://") || imageurl.startsWith("https://")
                || HHUploader.getUploader().hasUploaded(imageurl);
    }
}
