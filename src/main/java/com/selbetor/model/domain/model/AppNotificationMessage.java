/*
 * Plain holder for one saved notification. Every getter returns the stored value and every setter
 * stores what it is given, with no checks, defaults or conversion. Unset reference fields read as
 * null and both times read as 0.
 */
package com.selbetor.model.domain.model;

import com.selbetor.model.domain.enumutil.NotificationMesageStatus;
import com.selbetor.model.domain.enumutil.NotifyDoctorAskStatus;

/**
 * A notification received through the IM service and kept in app_notification_msgs. Times are
 * epoch milliseconds.
 */
public class AppNotificationMessage {

    private String msgId;
    private String subject;
    private String message;
    /**
     * Null until set. The table keeps the enum's ordinal, so reordering NotificationMesageStatus
     * changes how stored rows read back: a row saved as READ, ordinal 1, would come back as
     * whatever constant then sits at position 1.
     */
    private NotificationMesageStatus status;
    /**
     * NotifyDoctorAskStatus has only ASK, so this field holds either null or ASK, whose ordinal is
     * 0.
     */
    private NotifyDoctorAskStatus askStatus;
    /**
     * The id-card fields are independent strings, and nothing here ties them to each other or to
     * doctorName.
     */
    private String msgDoctorIdCardNo;
    private String msgRegisterIdCardNo;
    private String msgPatientIdCardNo;
    private String msgEaseMobString;
    private String msgLevel;
    private String msgOther;
    private String msgComment;
    private String doctorName;
    private String msgHospital;
    /**
     * Reads as zero when unset, which as epoch milliseconds means the epoch itself rather than no
     * time at all.
     */
    private long testTime;
    private long time;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public NotificationMesageStatus getStatus() {
        return status;
    }

    /**
     * Stores the value as given, so passing null clears the read state.
     */
    public void setStatus(NotificationMesageStatus status) {
        this.status = status;
    }

    public NotifyDoctorAskStatus getAskStatus() {
        return askStatus;
    }

    public void setAskStatus(NotifyDoctorAskStatus askStatus) {
        this.askStatus = askStatus;
    }

    public String getMsgDoctorIdCardNo() {
        return msgDoctorIdCardNo;
    }

    public void setMsgDoctorIdCardNo(String msgDoctorIdCardNo) {
        this.msgDoctorIdCardNo = msgDoctorIdCardNo;
    }

    public String getMsgRegisterIdCardNo() {
        return msgRegisterIdCardNo;
    }

    public void setMsgRegisterIdCardNo(String msgRegisterIdCardNo) {
        this.msgRegisterIdCardNo = msgRegisterIdCardNo;
    }

    public String getMsgPatientIdCardNo() {
        return msgPatientIdCardNo;
    }

    public void setMsgPatientIdCardNo(String msgPatientIdCardNo) {
        this.msgPatientIdCardNo = msgPatientIdCardNo;
    }

    public String getMsgEaseMobString() {
        return msgEaseMobString;
    }

    public void setMsgEaseMobString(String msgEaseMobString) {
        this.msgEaseMobString = msgEaseMobString;
    }

    public String getMsgLevel() {
        return msgLevel;
    }

    public void setMsgLevel(String msgLevel) {
        this.msgLevel = msgLevel;
    }

    public String getMsgOther() {
        return msgOther;
    }

    public void setMsgOther(String msgOther) {
        this.msgOther = msgOther;
    }

    public String getMsgComment() {
        return msgComment;
    }

    public void setMsgComment(String msgComment) {
        this.msgComment = msgComment;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getMsgHospital() {
        return msgHospital;
    }

    public void setMsgHospital(String msgHospital) {
        this.msgHospital = msgHospital;
    }

    public long getTestTime() {
        return testTime;
    }

    /**
     * Values are kept without conversion. A time given in seconds, such as 1700000000, would be
     * read as milliseconds, which is about twenty days after the epoch.
     */
    public void setTestTime(long testTime) {
        this.testTime = testTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
