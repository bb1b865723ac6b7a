package com.selbetor.model.domain.model;

import java.io.Serializable;

/**
 * A medicine prescribed in a medical record, with how to take it.
 */
public class HHMedication implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String remark;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
