package com.selbetor.model.domain.model;

/**
 * An ECG sent to the video-doctor service: the link to the record, heart rate and time.
 */
public class HHData {

    private String ecgUrl;
    private String hr;
    private String createTime;

    public String getEcgUrl() {
        return ecgUrl;
    }

    public void setEcgUrl(String ecgUrl) {
        this.ecgUrl = ecgUrl;
    }

    public String getHr() {
        return hr;
    }

    public void setHr(String hr) {
        this.hr = hr;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
