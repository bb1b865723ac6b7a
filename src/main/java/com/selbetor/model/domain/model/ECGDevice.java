/*
 * Holds the identity of one ECG recorder (IMEI, model, serial and SIM numbers, carrier) and the
 * set of agencies linked to it, as a plain bean with no logic.
 */
package com.selbetor.model.domain.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The ECG recorder bound to a user, with the third-party agencies its records go to.
 */
public class ECGDevice {

    private Long id;
    private String imei;
    private String model;
    private String serialNo;
    private String simCardNo;
    private String wireServiceProvider;
    /**
     * Starts as an empty HashSet, so a new device returns a non-null set until setAgencySet is
     * given null. ThirdAgency's equals and hashCode decide which entries count as duplicates.
     */
    private Set<ThirdAgency> agencySet = new HashSet<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSimCardNo() {
        return simCardNo;
    }

    public void setSimCardNo(String simCardNo) {
        this.simCardNo = simCardNo;
    }

    public String getWireServiceProvider() {
        return wireServiceProvider;
    }

    public void setWireServiceProvider(String wireServiceProvider) {
        this.wireServiceProvider = wireServiceProvider;
    }

    public Set<ThirdAgency> getAgencySet() {
        return agencySet;
    }

    /**
     * Stores the caller's set reference rather than a copy, so later changes to that set show
     * here.
     */
    public void setAgencySet(Set<ThirdAgency> agencySet) {
        this.agencySet = agencySet;
    }
}
