/*
 * Plain bean for one family member on a shared video-doctor account. It links the member's ID card
 * number to the owner's hhId through primaryId and holds the member's own hhId and token.
 */
package com.selbetor.model.domain.model;

/**
 * A patient who shares the user's video-doctor account.
 */
public class HHFamilyMember {

    private Long id;
    /** The patient's ID card number. */
    private String idCardNo;
    /** hhId of the account owner. */
    private String primaryId;
    /**
     * The member's own hhId, distinct from primaryId, which points at the owner.
     */
    private String hhId;
    private String hhUserToken;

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

    public String getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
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
}
