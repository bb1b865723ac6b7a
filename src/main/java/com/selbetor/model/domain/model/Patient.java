/*
 * Holds a patient's profile and defines identity and order by two different fields. Hash-based
 * collections treat two objects with the same idCardNo as one patient whatever their other fields
 * hold. Sorting and TreeSet go by the numeric id instead. Being Serializable, a patient is written
 * out together with its nested enum, date and contact fields.
 */
package com.selbetor.model.domain.model;

import com.selbetor.model.domain.enumutil.BloodType;
import com.selbetor.model.domain.enumutil.Gender;

import java.io.Serializable;
import java.util.Date;

/**
 * A family member whose ECGs are taken. Two patients are equal when their ID card numbers are
 * equal (the set of a user's patients is edited with copies passed between screens); the
 * natural order is by server id, i.e. the order in which they were added.
 */
public class Patient implements Serializable, Comparable<Patient> {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so a patient whose id was never set has id 0 and sorts before any positive
     * id.
     */
    private long id;
    private String name;
    private String username;
    private String nickName;
    /**
     * The only field that equals and hashCode read. Changing it while the patient sits in a
     * HashSet leaves the object filed under its old hash, so remove it first and add it back after
     * the change.
     */
    private String idCardNo;
    private String cellPhone;
    private String medicalHistory;
    private String registeredUserIdCardNo;
    /** Centimetres. */
    private int height;
    /** Kilograms. */
    private int weight;
    private int heartBeatRate;
    private Gender gender;
    /** Null when unknown. */
    private BloodType bloodType;
    private Date dateOfBirth;
    private Date createTime;
    private Date updateTime;
    private ContactPerson emergencyContact;
    /**
     * Both emergency contacts are null on a new object.
     */
    private ContactPerson emergencyContact1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getMedicalHistory() {
        return medicalHistory;
    }

    public void setMedicalHistory(String medicalHistory) {
        this.medicalHistory = medicalHistory;
    }

    public String getRegisteredUserIdCardNo() {
        return registeredUserIdCardNo;
    }

    public void setRegisteredUserIdCardNo(String registeredUserIdCardNo) {
        this.registeredUserIdCardNo = registeredUserIdCardNo;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeartBeatRate() {
        return heartBeatRate;
    }

    public void setHeartBeatRate(int heartBeatRate) {
        this.heartBeatRate = heartBeatRate;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public BloodType getBloodType() {
        return bloodType;
    }

    public void setBloodType(BloodType bloodType) {
        this.bloodType = bloodType;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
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

    public ContactPerson getEmergencyContact() {
        return emergencyContact;
    }

    public void setEmergencyContact(ContactPerson emergencyContact) {
        this.emergencyContact = emergencyContact;
    }

    public ContactPerson getEmergencyContact1() {
        return emergencyContact1;
    }

    public void setEmergencyContact1(ContactPerson emergencyContact1) {
        this.emergencyContact1 = emergencyContact1;
    }

    /**
     * Long.compare avoids the overflow that subtracting two ids could give. Two patients with the
     * same id compare as 0 even when their idCardNo values differ, so order and equality can
     * disagree.
     */
    @Override
    public int compareTo(Patient other) {
        return Long.compare(id, other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check. An
        // instance of a subclass can still equal a Patient.
        if (!(o instanceof Patient)) {
            return false;
        }
        String other = ((Patient) o).idCardNo;
        // Two patients that both have a null idCardNo are equal. Otherwise String.equals decides,
        // so case and spacing matter.
        return idCardNo == null ? other == null : idCardNo.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals: null maps to 0, and equal card numbers give equal String hashes, as
        // HashSet needs.
        return idCardNo == null ? 0 : idCardNo.hashCode();
    }
}
