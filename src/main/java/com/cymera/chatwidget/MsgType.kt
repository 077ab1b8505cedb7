/*
 * Holds the integer codes for message kinds, stored as a plain Int in MessageItem.msgType.
 */
package com.cymera.chatwidget

object MsgType {
    const val TEXT = 1
    const val IMAGE = 2
    const val TEMPLATE = 3
    const val FILE = 4
    /**
     * Codes repeat: VIDEO and ORDER are 6, SYSTEM and CARD 8, AI and HELP_CENTER 11, AUDIO and
     * EVALUATION 12, COLLECTION and CUSTOM 19, and STREAM equals TEXT, so comparisons cannot tell
     * these pairs apart.
     */
    const val VIDEO = 6
    const val ORDER = 6
    const val SYSTEM = 8
    const val CARD = 8
    const val AI = 11
    const val HELP_CENTER = 11
    const val AUDIO = 12
    const val EVALUATION = 12
    const val RICH_TEXT = 29
    const val NOTICE = 15
    const val PRODUCT = 14
    const val GOODS = 21
    const val PROMOTIONAL_CARD = 45
    const val COMMODITY_CARD = 46
    const val TEMPLATE_CARD = 48
    const val COLLECTION = 19
    const val CUSTOM = 19
    const val CHANNEL = 20
    const val FORM = 22
    const val BUTTON = 23
    const val STREAM = 1
}
