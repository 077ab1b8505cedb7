/*
 * Defines the two closed sets of names the bridge accepts. One holds command names that
 * SsqCommandBridge dispatches to the runtime. The other holds callback event names that
 * CallbackRegistry allows listeners for. Both are enforced with require, so a name missing here
 * fails with IllegalArgumentException.
 */
package com.cymera.chatwidget.bridge

object EventNames {
    val commands = setOf(
        "setLoginInfo",
        "setUserInfo",
        "clearUser",
        "chatOpen",
        "chatClose",
        "setDemo",
        "setNotificationStatus",
        "trackUrl",
        "showCollection",
        "showOffline",
        "sendTextMessage",
        "hideUpload",
        "hideCloseIcon",
        "openCustomEntry",
        "getSidebarHeight",
    )

    /**
     * push checks this set before the command set, so a name found here is treated only as a
     * listener registration and never as a command.
     */
    val callbackEvents = setOf(
        "onUnRead",
        "onOverTime",
        "onSendMessage",
        "onReceiveMessage",
        "onOpenChat",
        "onCloseChat",
        "onOpenCollection",
        "onCollectionInfo",
        "onHideHumanComponent",
        "onQueueAssigned",
        "onOpenLine",
        "onOpenLineApp",
        "onOpenMessenger",
        "onOpenEmail",
        "onOpenTelegram",
        "onOpenWhatsapp",
        "onOpenInstagram",
        "onOpenTikTok",
        "onOpenVKontakte",
        "onOpenZalo",
        "onOpenWeixin",
        "onReady",
        "onSetDemo",
        "createWhatsappGreeting",
        "onOpenCustom",
        "setExclusiveLink",
    )
}
