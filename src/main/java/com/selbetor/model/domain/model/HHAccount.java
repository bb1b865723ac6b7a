/*
 * Holds one video-doctor account as a plain bean with no logic. It keeps the ID card number, hhId
 * and hhUserToken, the package with its type, start and two expiry dates, and the list of family
 * members sharing the account.
 */
package com.selbetor.model.domain.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's video-doctor account. packageId is -1 while no package is active.
 */
public class HHAccount {

    private Long id;
    private String idCardNo;
    private String hhId;
    private String hhUserToken;
    /**
     * The field is an int and cannot be null, so -1 is the only "no package" mark. An account
     * built without a package reads as -1 rather than 0.
     */
    private int packageId = -1;
    private int type;
    private Date start;
    private Date expiredDate;
    private Date hhExpiredDate;
    /**
     * Starts as an empty ArrayList, so getMembers returns a list that can be added to until
     * setMembers replaces it. It keeps insertion order and allows duplicates.
     */
    private List<HHFamilyMember> members = new ArrayList<>();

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

    public String getHhId() {
        return hhId;
    }

    public void setHhId(String hhId) {
        this.hhId = hhId;
    }

    public String getHhUserToken() {
        return hhUserToken;
    }

    public void setHhUserToken(String hhUserToken) {
        this.hhUserToken = hhUserToken;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    public Date getHhExpiredDate() {
        return hhExpiredDate;
    }

    public void setHhExpiredDate(Date hhExpiredDate) {
        this.hhExpiredDate = hhExpiredDate;
    }

    public List<HHFamilyMember> getMembers() {
        return members;
    }

    public void setMembers(List<HHFamilyMember> members) {
        this.members = members;
    }
}
