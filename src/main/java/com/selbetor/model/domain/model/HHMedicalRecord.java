/*
 * Serializable holder for one video-doctor medical record: its id, creation time, patient name,
 * and the summary data with the record's content.
 */
package com.selbetor.model.domain.model;

import java.io.Serializable;

/**
 * A medical record written by a video doctor. createTime is epoch milliseconds.
 */
public class HHMedicalRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * A primitive long, so it reads 0 rather than null when never set. To show it as a date, pass
     * it to new Date(createTime).
     */
    private long createTime;
    private String patientName;
    /**
     * Also Serializable, so serializing a record writes out the whole nested summary as well.
     */
    private HHMedicalRecordSummaryData medicRecordSummaryData;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public HHMedicalRecordSummaryData getMedicRecordSummaryData() {
        return medicRecordSummaryData;
    }

    public void setMedicRecordSummaryData(HHMedicalRecordSummaryData medicRecordSummaryData) {
        this.medicRecordSummaryData = medicRecordSummaryData;
    }
}
