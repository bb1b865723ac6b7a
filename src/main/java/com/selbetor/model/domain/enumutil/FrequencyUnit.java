package com.selbetor.model.domain.enumutil;

/**
 * Unit of a service package's period. The gift notification carries the ordinal as "unit"
 * (0 = Year, 1 = Month); name() is compared with "Year" and "Month" on the package screens.
 */
public enum FrequencyUnit {
    Year,
    Month
}
