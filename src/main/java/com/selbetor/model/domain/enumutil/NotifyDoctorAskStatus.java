package com.selbetor.model.domain.enumutil;

/**
 * Ask state of a saved notification; the ordinal is stored in app_notification_msgs.ask_status.
 */
public enum NotifyDoctorAskStatus {
    ASK
}
