/*
 * Immutable style value whose only setting is whether a border is shown.
 */
package com.cymera.chatwidget.ui

data class RemoteImageStyleState(
    val showBorder: Boolean,
)
