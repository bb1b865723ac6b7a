package com.selbetor.model.domain.enumutil;

/**
 * The ordinal is stored in the patient table and sent to the video-doctor service (0 = 男), so
 * male must stay first.
 */
public enum Gender {
    male,
    female
}
