/*
 * Holds optional mobile and desktop horizontal offsets as text.
 */
package com.cymera.chatwidget

data class CymeraPositionHorizontal(
    val mobile: String? = null,
    val desktop: String? = null
)
