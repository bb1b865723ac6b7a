/*
 * Serializable holder linking a patient's ID card number to raw image bytes, with a Long id. The
 * array is stored and returned as the same reference, so a change made through either side shows
 * in both.
 */
package com.selbetor.model.domain.model;

import java.io.Serializable;

/**
 * A patient's avatar (image bytes), cached on the phone.
 */
public class PatientPhoto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String idCardNo;
    private byte[] photo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }
}
