package com.selbetor.model.domain.enumutil;

/**
 * Who produced a record's diagnosis: the analysis on the phone or the third-party (Nalon)
 * analysis. The ordinal is stored with the encoded result.
 */
public enum ECGDataDiagnosisType {
    auto,
    nalong
}
