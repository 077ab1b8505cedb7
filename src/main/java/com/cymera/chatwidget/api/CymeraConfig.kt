package com.cymera.chatwidget.api

/**
 * If setting is omitted, a CymeraSetting with all its defaults is used.
 */
data class CymeraConfig(
    val license: String,
    val setting: CymeraSetting = CymeraSetting()
)
