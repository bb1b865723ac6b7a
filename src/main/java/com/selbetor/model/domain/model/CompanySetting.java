/*
 * Data holder for one setting. Its three fields are stored and returned unchanged and read as null
 * until set.
 */
package com.selbetor.model.domain.model;

/**
 * A company setting looked up by its short name (see CompanySettingConstant).
 */
public class CompanySetting {

    private String shortName;
    private String value;
    private String note;

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * The value is always text, so a flag or a rate must be parsed by whoever reads it.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
