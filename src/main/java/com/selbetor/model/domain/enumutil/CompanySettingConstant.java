package com.selbetor.model.domain.enumutil;

/**
 * Short names of the server's company settings; name() is sent as the short name.
 */
public enum CompanySettingConstant {
    hhAnnualCardReferralRate,
    hhSeasonCardReferralRate,
    yySharingRule,
    wepayEnable,
    alipayEnable,
    chinapayEnable
}
