/*
 * Plain bean for one card gift. It holds the card by id, the giver's id, name and phone as text,
 * the receiving phone number, a status enum, and create and update times.
 */
package com.selbetor.model.domain.model;

import com.selbetor.model.domain.enumutil.HHGiftCardTransacStatus;

import java.util.Date;

/**
 * One gift of a card from one user to a phone number.
 */
public class HHGiftCardTransaction {

    private Long id;
    /**
     * Refers to the card by its Long id rather than holding an HHCard, so loading the card is a
     * separate step.
     */
    private Long hhCardId;
    private String fromUser;
    /**
     * The giver's name and phone are kept as text beside fromUser, so reading them needs no user
     * record.
     */
    private String fromUserName;
    private String fromUserCellphone;
    /**
     * The receiver is stored only as a phone number, with no user id.
     */
    private String recvCellPhone;
    private HHGiftCardTransacStatus status;
    private Date createTime;
    private Date updateTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getHhCardId() {
        return hhCardId;
    }

    public void setHhCardId(Long hhCardId) {
        this.hhCardId = hhCardId;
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

    public HHGiftCardTransacStatus getStatus() {
        return status;
    }

    public void setStatus(HHGiftCardTransacStatus status) {
        this.status = status;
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
