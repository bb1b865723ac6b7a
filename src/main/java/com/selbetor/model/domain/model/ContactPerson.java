/*
 * Serializable holder of three strings. Each is stored and returned unchanged, and nothing checks
 * the format of the phone number.
 */
package com.selbetor.model.domain.model;

import java.io.Serializable;

/**
 * Emergency contact of a patient.
 */
public class ContactPerson implements Serializable {

    /**
     * Fixed at 1, so instances serialized earlier still deserialize after compatible field
     * changes. Changing it makes those stored forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String phoneNumber;
    private String relationship;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }
}
