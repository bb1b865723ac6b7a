/*
 * Plain bean for the account holder's profile, login details and chat credentials. It links to one
 * ECGDevice and holds the family's Patient objects in a set. It is not Serializable, unlike
 * Patient, so Java serialization of a RegisteredUser throws NotSerializableException.
 */
package com.selbetor.model.domain.model;

import com.selbetor.model.domain.enumutil.Gender;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The account holder. The patients set is the family list; it is never null on a new object.
 */
public class RegisteredUser {

    private Long id;
    private String name;
    private String username;
    private String idCardNo;
    /** MD5 of the password; only sent when registering. */
    private String password;
    private String cellPhone;
    private String address;
    /**
     * Boxed Double, so a balance that was never set is null, not 0.0, and unboxing it then throws
     * NullPointerException.
     */
    private Double balance;
    private Gender gender;
    private Date dateOfBirth;
    private String easemobUserName;
    /**
     * easemobUserName and easemobPassword are held as plain strings, with no encoding applied
     * here.
     */
    private String easemobPassword;
    private ECGDevice device;
    /**
     * Patient.equals compares only idCardNo, so adding a patient whose card number is already
     * present leaves the old object in place and add returns false. To update a patient, remove it
     * and then add the new copy.
     */
    private Set<Patient> patients = new HashSet<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getEasemobUserName() {
        return easemobUserName;
    }

    public void setEasemobUserName(String easemobUserName) {
        this.easemobUserName = easemobUserName;
    }

    public String getEasemobPassword() {
        return easemobPassword;
    }

    public void setEasemobPassword(String easemobPassword) {
        this.easemobPassword = easemobPassword;
    }

    public ECGDevice getDevice() {
        return device;
    }

    public void setDevice(ECGDevice device) {
        this.device = device;
    }

    public Set<Patient> getPatients() {
        return patients;
    }

    /**
     * Stores the given reference as is, so passing null gives up the non-null empty set a new
     * object starts with.
     */
    public void setPatients(Set<Patient> patients) {
        this.patients = patients;
    }
}
