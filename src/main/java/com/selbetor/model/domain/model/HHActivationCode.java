/*
 * Plain bean pairing an activation code with its packageId and the usedBy value.
 */
package com.selbetor.model.domain.model;

/**
 * A code that activates a video-doctor package.
 */
public class HHActivationCode {

    private Long id;
    private String activationCode;
    /**
     * Boxed Integer, unlike the int packageId in HHAccount, so a code can carry no package at all.
     */
    private Integer packageId;
    private String usedBy;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public Integer getPackageId() {
        return packageId;
    }

    public void setPackageId(Integer packageId) {
        this.packageId = packageId;
    }

    public String getUsedBy() {
        return usedBy;
    }

    public void setUsedBy(String usedBy) {
        this.usedBy = usedBy;
    }
}
