package com.selbetor.model.domain.enumutil;

/**
 * Read state of a saved notification; the ordinal is stored in app_notification_msgs.status.
 */
public enum NotificationMesageStatus {
    UNREAD,
    READ
}
