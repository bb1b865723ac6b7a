package com.selbetor.model.domain.model;

/**
 * The newest app version: what it brings (note) and where the APK is downloaded from (url).
 */
public class AppVersion {

    private int versionCode;
    private String versionName;
    private String url;
    private String note;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
