package com.selbetor.model.domain.enumutil;

/**
 * The ordinal is stored in the patient table (-1 = unknown). The order matches the blood-type
 * spinner, which shows "none, A, B, AB, O".
 */
public enum BloodType {
    A,
    B,
    AB,
    O
}
