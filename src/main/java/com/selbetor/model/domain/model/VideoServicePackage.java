/*
 * Serializable bean for a video-doctor package that can be bought. Its state is read and written
 * only through plain getters and setters, so nothing here checks the name, the price or the
 * period.
 */
package com.selbetor.model.domain.model;

import com.selbetor.model.domain.enumutil.FrequencyUnit;

import java.io.Serializable;

/**
 * A video-doctor service package that can be bought: price in yuan, valid for period units.
 */
public class VideoServicePackage implements Serializable {

    /**
     * Held fixed so that a serialized package still deserializes after compatible changes to the
     * fields; changing it makes older serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * A double, so yuan amounts such as 0.1 are not held exactly; round before showing or
     * comparing prices.
     */
    private double markedPrice;
    /**
     * Counts units of unit, not days; 0 when never set.
     */
    private int period;
    private FrequencyUnit unit;
    private String note;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMarkedPrice() {
        return markedPrice;
    }

    public void setMarkedPrice(double markedPrice) {
        this.markedPrice = markedPrice;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public FrequencyUnit getUnit() {
        return unit;
    }

    public void setUnit(FrequencyUnit unit) {
        this.unit = unit;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
