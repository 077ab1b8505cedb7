/*
 * Offers start or centre alignment for the header title line.
 */
package com.cymera.chatwidget.ui

internal enum class ChatHeaderTitleLineAlignment {
    Start,
    Center,
}
