/*
 * Pairs a patient's ID card number with image bytes. Unlike PatientPhoto, it has no id and is not
 * Serializable.
 */
package com.selbetor.model.domain.model;

/**
 * An image uploaded for a patient.
 */
public class PatientUploadPhoto {

    private String idCardNo;
    private byte[] photo;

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
