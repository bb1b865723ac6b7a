/*
 * Holds one ECG record summary as plain fields with getters and setters and no checks on the
 * values. Being Serializable, it can be written out as a whole, and its compareTo gives the sort
 * used for lists.
 */
package com.selbetor.model.domain.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Summary of one ECG record for the records list (no lead data). A local record that is not
 * uploaded has a null id. The natural order is newest first.
 */
public class ECGDataPassHelper implements Serializable, Comparable<ECGDataPassHelper> {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Date time;
    private int heartRate;
    /**
     * Boxed, unlike heartRate, so a record can be stored with no score at all.
     */
    private Integer score;
    private int version;
    private String autoDiagnosisResult;
    private String patientId;
    private String patientName;
    private String registeredUserId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getAutoDiagnosisResult() {
        return autoDiagnosisResult;
    }

    public void setAutoDiagnosisResult(String autoDiagnosisResult) {
        this.autoDiagnosisResult = autoDiagnosisResult;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getRegisteredUserId() {
        return registeredUserId;
    }

    public void setRegisteredUserId(String registeredUserId) {
        this.registeredUserId = registeredUserId;
    }

    /**
     * Sorts by time, newest first, with null times after every dated one. Example: for this at
     * 10:00 and other at 09:00, other.time.compareTo(time) is negative, so this comes first. Two
     * null times, or two equal times, compare as 0.
     */
    @Override
    public int compareTo(ECGDataPassHelper other) {
        if (time == null) {
            return other.time == null ? 0 : 1;
        }
        if (other.time == null) {
            return -1;
        }
        // The swapped operands reverse the ascending Date order.
        return other.time.compareTo(time);
    }
}
