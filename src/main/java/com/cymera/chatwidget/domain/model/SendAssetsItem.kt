/*
 * Pairs a c_m_id with an asset URL; both are required.
 */
package com.cymera.chatwidget.domain.model

data class SendAssetsItem(
    val c_m_id: String,
    val url: String,
)
