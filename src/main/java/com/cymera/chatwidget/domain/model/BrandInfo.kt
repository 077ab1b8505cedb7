/*
 * Holds a brand name and link URL, both with defaults.
 */
package com.cymera.chatwidget.domain.model

data class BrandInfo(
    val url: String = "https://www.chatvendor.example/",
    val brand: String = "ChatVendor",
)
