/*
 * Home page settings, enabled by default with a preset welcome title.
 */
package com.cymera.chatwidget.domain.model

data class HomePageConfig(
    val enabled: Boolean = true,
    val title: String = "欢迎联系我们"
)
