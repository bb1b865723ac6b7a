/*
 * Holds ten measurements of one resting ECG as plain fields with getters and setters. Nothing is
 * checked or converted, and a field that is never set reads as 0.
 */
package com.selbetor.model.domain.nalon;

/**
 * Measurements of a resting ECG as the Nalon analysis names them: intervals in ms, axes in
 * degrees, amplitudes in mV.
 */
public class MeasuredValue {

    /**
     * An unset rate stays 0, which looks the same as a measured zero.
     */
    private int hr;
    private int pr;
    private int qrs;
    private int qt;
    /**
     * Accessor names such as getqTc, getsV1 and getrV5 keep the lower-case first letter, so
     * JavaBeans introspection maps them to the properties qTc, sV1 and rV5.
     */
    private int qTc;
    private int paxis;
    private int qrSaxis;
    private int taxis;
    /**
     * The two amplitudes are doubles, while the intervals and axes above are whole numbers.
     */
    private double sV1;
    private double rV5;

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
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

    public int getqTc() {
        return qTc;
    }

    public void setqTc(int qTc) {
        this.qTc = qTc;
    }

    public int getPaxis() {
        return paxis;
    }

    public void setPaxis(int paxis) {
        this.paxis = paxis;
    }

    public int getQrSaxis() {
        return qrSaxis;
    }

    public void setQrSaxis(int qrSaxis) {
        this.qrSaxis = qrSaxis;
    }

    public int getTaxis() {
        return taxis;
    }

    public void setTaxis(int taxis) {
        this.taxis = taxis;
    }

    public double getsV1() {
        return sV1;
    }

    public void setsV1(double sV1) {
        this.sV1 = sV1;
    }

    public double getrV5() {
        return rV5;
    }

    public void setrV5(double rV5) {
        this.rV5 = rV5;
    }
}
