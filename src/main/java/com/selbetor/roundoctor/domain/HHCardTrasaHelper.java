package com.selbetor.roundoctor.domain;

import com.selbetor.model.domain.enumutil.HHCardSource;
import com.selbetor.model.domain.enumutil.HHCardStatus;
import com.selbetor.model.domain.enumutil.HHGiftCardTransacStatus;
import com.selbetor.model.domain.model.VideoServicePackage;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the package-card lists: a video-doctor card (id, owner, source, status, package)
 * together with its latest gift transaction (trasId, trastatus, giver and receiver). A pending
 * gift that was sent to the user has no package yet, only the card id and the transaction.
 * Rows sort newest first by update time; rows without one go last.
 */
public class HHCardTrasaHelper implements Serializable, Comparable<HHCardTrasaHelper> {

    private static final long serialVersionUID = 1L;

    /** Card id. */
    private Long id;
    private Date createTime;
    private Date updateTime;
    private String ownerID;
    private HHCardSource source;
    private HHCardStatus status;
    private VideoServicePackage videoServicePck;

    /** Gift transaction id. */
    private Long trasId;
    private HHGiftCardTransacStatus trastatus;
    private String fromUser;
    private String fromUserName;
    private String fromUserCellphone;
    private String recvCellPhone;
    /** Set when an app message about this gift exists. */
    private String otherMsg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getTrasId() {
        return trasId;
    }

    public void setTrasId(Long trasId) {
        this.trasId = trasId;
    }

    public HHGiftCardTransacStatus getTrastatus() {
        return trastatus;
    }

    public void setTrastatus(HHGiftCardTransacStatus trastatus) {
        this.trastatus = trastatus;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserCellphone() {
        return fromUserCellphone;
    }

    public void setFromUserCellphone(String fromUserCellphone) {
        this.fromUserCellphone = fromUserCellphone;
    }

    public String getRecvCellPhone() {
        return recvCellPhone;
    }

    public void setRecvCellPhone(String recvCellPhone) {
        this.recvCellPhone = recvCellPhone;
    }

    public String getOtherMsg() {
        return otherMsg;
    }

    public void setOtherMsg(String otherMsg) {
        this.otherMsg = otherMsg;
    }

    /**
     * Newest update time first; a row without update time comes after every row with one.
     */
    @Override
    public int compareTo(HHCardTrasaHelper other) {
        Date mine = this.updateTime;
        Date theirs = other == null ? null : other.updateTime;
        if (mine == null && theirs == null) {
            return 0;
        }
        if (mine == null) {
            return 1;
        }
        if (theirs == null) {
            return -1;
        }
        return theirs.compareTo(mine);
    }
}
