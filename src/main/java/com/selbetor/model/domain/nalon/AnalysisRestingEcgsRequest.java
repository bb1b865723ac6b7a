package com.selbetor.model.domain.nalon;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Body of a Nalon resting-ECG analysis: who was measured, the samples of each lead and the
 * measurements taken on the phone. leads maps the lead name (I, II, III, aVR, aVL, aVF,
 * V1..V6) to its samples; a sample times resolution is microvolts.
 */
public class AnalysisRestingEcgsRequest {

    /** Id of the record on the app's server. */
    private String ecgId;
    /** "male" or "female". */
    private String gender;
    private int age;
    /** Samples per second. */
    private int sampleRate;
    /** Microvolts per sample unit. */
    private double resolution;
    private Map<String, int[]> leads = new LinkedHashMap<>();
    private MeasuredValue measuredValue;

    public String getEcgId() {
        return ecgId;
    }

    public void setEcgId(String ecgId) {
        this.ecgId = ecgId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double resolution) {
        this.resolution = resolution;
    }

    public Map<String, int[]> getLeads() {
        return leads;
    }

    public void setLeads(Map<String, int[]> leads) {
        this.leads = leads;
    }

    public MeasuredValue getMeasuredValue() {
        return measuredValue;
    }

    public void setMeasuredValue(MeasuredValue measuredValue) {
        this.measuredValue = measuredValue;
    }
}
