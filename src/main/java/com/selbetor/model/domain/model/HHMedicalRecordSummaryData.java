/*
 * Serializable holder for the content of a medical record, kept as separate strings, plus the
 * doctor who wrote it and the medicines prescribed. It nests inside HHMedicalRecord and is written
 * out with it.
 */
package com.selbetor.model.domain.model;

import java.io.Serializable;
import java.util.Set;

/**
 * The content of a medical record.
 */
public class HHMedicalRecordSummaryData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * mainSuit and the other text fields have no length or format check here, and any of them may
     * be null.
     */
    private String mainSuit;
    private String diseaseDescn;
    private String pastHis;
    private String famHis;
    private String allergy;
    private String diagnose;
    private String restSuggest;
    private String summary;
    private HHMedicalRecordDoctorData medicalRecordDoctorData;
    /**
     * Has no initial value, unlike the collections in ECGDevice and RegisteredUser, so it is null
     * until set. HHMedication does not override equals, so the set only drops the same object
     * added twice. The Set implementation passed in must itself be Serializable, as HashSet is, or
     * writing out the record fails.
     */
    private Set<HHMedication> medications;

    public String getMainSuit() {
        return mainSuit;
    }

    public void setMainSuit(String mainSuit) {
        this.mainSuit = mainSuit;
    }

    public String getDiseaseDescn() {
        return diseaseDescn;
    }

    public void setDiseaseDescn(String diseaseDescn) {
        this.diseaseDescn = diseaseDescn;
    }

    public String getPastHis() {
        return pastHis;
    }

    public void setPastHis(String pastHis) {
        this.pastHis = pastHis;
    }

    public String getFamHis() {
        return famHis;
    }

    public void setFamHis(String famHis) {
        this.famHis = famHis;
    }

    public String getAllergy() {
        return allergy;
    }

    public void setAllergy(String allergy) {
        this.allergy = allergy;
    }

    public String getDiagnose() {
        return diagnose;
    }

    public void setDiagnose(String diagnose) {
        this.diagnose = diagnose;
    }

    public String getRestSuggest() {
        return restSuggest;
    }

    public void setRestSuggest(String restSuggest) {
        this.restSuggest = restSuggest;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public HHMedicalRecordDoctorData getMedicalRecordDoctorData() {
        return medicalRecordDoctorData;
    }

    public void setMedicalRecordDoctorData(HHMedicalRecordDoctorData medicalRecordDoctorData) {
        this.medicalRecordDoctorData = medicalRecordDoctorData;
    }

    public Set<HHMedication> getMedications() {
        return medications;
    }

    public void setMedications(Set<HHMedication> medications) {
        this.medications = medications;
    }
}
