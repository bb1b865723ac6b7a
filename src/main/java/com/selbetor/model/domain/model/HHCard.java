/*
 * Plain bean for one video-doctor card: its owner, where it came from, its current status, the
 * package it was made from, and its create and update times.
 */
package com.selbetor.model.domain.model;

import com.selbetor.model.domain.enumutil.HHCardSource;
import com.selbetor.model.domain.enumutil.HHCardStatus;

import java.util.Date;

/**
 * A video-doctor card owned by a user, made from a package.
 */
public class HHCard {

    private Long id;
    private String ownerID;
    private HHCardSource source;
    /**
     * An enum value that stays null on a new card until set. Setting it does not touch updateTime,
     * and setting updateTime does not touch it.
     */
    private HHCardStatus status;
    private VideoServicePackage videoServicePck;
    /**
     * Neither time is set by this class, so both stay null until a caller stores them.
     */
    private Date createTime;
    private Date updateTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public HHCardSource getSource() {
        return source;
    }

    public void setSource(HHCardSource source) {
        this.source = source;
    }

    public HHCardStatus getStatus() {
        return status;
    }

    public void setStatus(HHCardStatus status) {
        this.status = status;
    }

    public VideoServicePackage getVideoServicePck() {
        return videoServicePck;
    }

    public void setVideoServicePck(VideoServicePackage videoServicePck) {
        this.videoServicePck = videoServicePck;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
