/*
 * Enumerates the widget icons, each tied to one fixed webType string.
 */
package com.cymera.chatwidget.ui

/**
 * Each webType is "icon-" followed by the entry name in kebab case, so ReturnCircle2 becomes
 * "icon-return-circle-2".
 */
internal enum class WidgetIconType(
    val webType: String,
) {
    ClosureCircle(webType = "icon-closure-circle"),
    ReturnCircle(webType = "icon-return-circle"),
    ReturnCircle2(webType = "icon-return-circle-2"),
    HelpCenterFill(webType = "icon-help-center-fill"),
    DefaultLogoFill(webType = "icon-default-logo-fill"),
    ChatFill(webType = "icon-chat-fill"),
    GoToCircle(webType = "icon-go-to-circle"),
    AnnouncementFill(webType = "icon-announcement-fill"),
    ReturnToBottomCircle(webType = "icon-return-to-bottom-circle"),
}
