package com.selbetor.model.domain.enumutil;

/**
 * Outcome reported with a completed order.
 */
public enum CommonStatus {
    success,
    fail
}
