/*
 * Holds the account pop-up's display values, which bottomBarAccountState fills in.
 */
package com.cymera.chatwidget.ui

internal data class BottomBarAccountState(
    val verifyTypeText: String,
    val ipAddress: String,
    val riskTips: String,
    val showIpInfo: Boolean,
    val showReportEntry: Boolean,
    val reportUrl: String
)
