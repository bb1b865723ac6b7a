package com.selbetor.model.domain.model;

/**
 * The way an order was paid, sent as the paySource of a completed order.
 */
public enum UserChargePath {
    wepay,
    alipay,
    unionpay
}
