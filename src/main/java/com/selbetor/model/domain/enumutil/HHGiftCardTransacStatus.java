package com.selbetor.model.domain.enumutil;

/**
 * State of one card gift: waiting for the receiver, then accepted or rejected.
 */
public enum HHGiftCardTransacStatus {
    pendingGift,
    giftAccepted,
    giftRejected
}
