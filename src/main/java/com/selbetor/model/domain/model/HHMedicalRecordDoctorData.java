/*
 * Serializable holder for the department and name of the doctor on a medical record. It is nested
 * inside the summary data, so it is written out along with it.
 */
package com.selbetor.model.domain.model;

import java.io.Serializable;

/**
 * The doctor who wrote a medical record.
 */
public class HHMedicalRecordDoctorData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dept;
    private String name;

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
