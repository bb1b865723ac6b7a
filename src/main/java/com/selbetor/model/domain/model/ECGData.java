/*
 * Plain holder for one record. It keeps patient, device, place and filter details, measured
 * intervals and axes, and twelve byte arrays, one per lead, in the order I, II, III, aVR, aVL,
 * aVF, V1 to V6. Every getter returns the stored value itself and every setter stores what it is
 * given. The Date and the byte arrays are therefore shared with the caller, not copied. Nothing
 * checks version, score or the lead data against one another.
 */
package com.selbetor.model.domain.model;

import java.util.Date;

/**
 * One 12-lead ECG record with its measurements. Version 0 stores each lead as gzip of 16-bit
 * samples, version 1 as gzip of 32-bit samples (500 Hz).
 */
public class ECGData {

    /** Server id; null until uploaded. */
    private Long id;
    /**
     * The getter hands out this same Date object, so changing the returned Date also changes the
     * record's time.
     */
    private Date time;
    private int heartRate;
    /** Encoded diagnosis (JSON, see ECGDataUtil). */
    private String autoDiagnosisResult;
    /**
     * Kept separate from autoDiagnosisResult, and nothing here requires either of them to be set.
     */
    private String manulDiagnosisResult;
    /**
     * A plain int with no range check, and it reads as 0 when never set.
     */
    private int diagnosisType;
    private String doctorId;
    private String symptoms;
    private String registeredUserId;
    private String patientId;
    private String patiName;
    private String cellphone;
    private String equipmentSerialNo;
    /** Comma-separated client ids of the device's agencies. */
    private String agencyId;
    /** Level 1 (normal) .. 3 (red); null when not rated. */
    private Integer score;
    /**
     * Only 0 and 1 are described, and any other value is stored without complaint. At 500 Hz a
     * 10-second lead holds 5000 samples: 10000 bytes before gzip in version 0 and 20000 in version
     * 1.
     */
    private int version;
    private String address;
    /**
     * Both read as 0.0 when unset, which is a real point on the map. A record without a location
     * cannot be told apart from one at that point by these fields alone.
     */
    private double latitude;
    private double longitude;
    /** High-pass filter setting as shown, e.g. "0.05Hz". */
    private String fhp;
    /** Low-pass filter setting as shown, e.g. "75Hz". */
    private String flp;
    /**
     * These interval values read as 0 when never set, the same as a real measured zero.
     */
    private int pr;
    private int qrs;
    private int qt;
    private int qtc;
    private int paxis;
    private int qrsaxis;
    private int taxis;
    /**
     * Plain doubles with no unit conversion; they keep whatever the setter was given.
     */
    private double rv5;
    private double sv1;
    /**
     * Each lead holds compressed bytes, not samples. Decompress before reading, then take two
     * bytes per sample for version 0 or four for version 1.
     */
    private byte[] vI;
    private byte[] vII;
    private byte[] vIII;
    private byte[] aVr;
    private byte[] aVl;
    private byte[] aVf;
    private byte[] v1;
    private byte[] v2;
    private byte[] v3;
    private byte[] v4;
    private byte[] v5;
    private byte[] v6;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public String getAutoDiagnosisResult() {
        return autoDiagnosisResult;
    }

    public void setAutoDiagnosisResult(String autoDiagnosisResult) {
        this.autoDiagnosisResult = autoDiagnosisResult;
    }

    public String getManulDiagnosisResult() {
        return manulDiagnosisResult;
    }

    public void setManulDiagnosisResult(String manulDiagnosisResult) {
        this.manulDiagnosisResult = manulDiagnosisResult;
    }

    public int getDiagnosisType() {
        return diagnosisType;
    }

    public void setDiagnosisType(int diagnosisType) {
        this.diagnosisType = diagnosisType;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getSymptoms() {
        return symptoms;
    }

    public void setSymptoms(String symptoms) {
        this.symptoms = symptoms;
    }

    public String getRegisteredUserId() {
        return registeredUserId;
    }

    public void setRegisteredUserId(String registeredUserId) {
        this.registeredUserId = registeredUserId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatiName() {
        return patiName;
    }

    public void setPatiName(String patiName) {
        this.patiName = patiName;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getEquipmentSerialNo() {
        return equipmentSerialNo;
    }

    public void setEquipmentSerialNo(String equipmentSerialNo) {
        this.equipmentSerialNo = equipmentSerialNo;
    }

    public String getAgencyId() {
        return agencyId;
    }

    /**
     * Kept as one string, and splitting on commas is left to the reader: "3,7" gives two ids.
     */
    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
    }

    public Integer getScore() {
        return score;
    }

    /**
     * Nothing keeps the value within 1 to 3; any Integer is stored.
     */
    public void setScore(Integer score) {
        this.score = score;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getFhp() {
        return fhp;
    }

    /**
     * Stored as display text, so a numeric cutoff needs the unit stripped and the rest parsed,
     * giving 0.05 from the high-pass text.
     */
    public void setFhp(String fhp) {
        this.fhp = fhp;
    }

    public String getFlp() {
        return flp;
    }

    public void setFlp(String flp) {
        this.flp = flp;
    }

    public int getPr() {
        return pr;
    }

    public void setPr(int pr) {
        this.pr = pr;
    }

    public int getQrs() {
        return qrs;
    }

    public void setQrs(int qrs) {
        this.qrs = qrs;
    }

    public int getQt() {
        return qt;
    }

    public void setQt(int qt) {
        this.qt = qt;
    }

    public int getQtc() {
        return qtc;
    }

    public void setQtc(int qtc) {
        this.qtc = qtc;
    }

    public int getPaxis() {
        return paxis;
    }

    public void setPaxis(int paxis) {
        this.paxis = paxis;
    }

    public int getQrsaxis() {
        return qrsaxis;
    }

    public void setQrsaxis(int qrsaxis) {
        this.qrsaxis = qrsaxis;
    }

    public int getTaxis() {
        return taxis;
    }

    public void setTaxis(int taxis) {
        this.taxis = taxis;
    }

    public double getRv5() {
        return rv5;
    }

    public void setRv5(double rv5) {
        this.rv5 = rv5;
    }

    public double getSv1() {
        return sv1;
    }

    public void setSv1(double sv1) {
        this.sv1 = sv1;
    }

    public byte[] getvI() {
        return vI;
    }

    /**
     * Stores the caller's own array, so changing that array afterwards changes the lead held here.
     */
    public void setvI(byte[] vI) {
        this.vI = vI;
    }

    public byte[] getvII() {
        return vII;
    }

    public void setvII(byte[] vII) {
        this.vII = vII;
    }

    public byte[] getvIII() {
        return vIII;
    }

    public void setvIII(byte[] vIII) {
        this.vIII = vIII;
    }

    public byte[] getaVr() {
        return aVr;
    }

    public void setaVr(byte[] aVr) {
        this.aVr = aVr;
    }

    public byte[] getaVl() {
        return aVl;
    }

    public void setaVl(byte[] aVl) {
        this.aVl = aVl;
    }

    public byte[] getaVf() {
        return aVf;
    }

    public void setaVf(byte[] aVf) {
        this.aVf = aVf;
    }

    public byte[] getV1() {
        return v1;
    }

    public void setV1(byte[] v1) {
        this.v1 = v1;
    }

    public byte[] getV2() {
        return v2;
    }

    public void setV2(byte[] v2) {
        this.v2 = v2;
    }

    public byte[] getV3() {
        return v3;
    }

    public void setV3(byte[] v3) {
        this.v3 = v3;
    }

    public byte[] getV4() {
        return v4;
    }

    public void setV4(byte[] v4) {
        this.v4 = v4;
    }

    public byte[] getV5() {
        return v5;
    }

    public void setV5(byte[] v5) {
        this.v5 = v5;
    }

    public byte[] getV6() {
        return v6;
    }

    /**
     * The same sharing applies to every lead getter and setter down to V6. Copy an array before
     * changing it if the record must stay as it was.
     */
    public void setV6(byte[] v6) {
        this.v6 = v6;
    }
}
