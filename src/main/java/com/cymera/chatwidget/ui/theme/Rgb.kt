package com.cymera.chatwidget.ui.theme

/** 纯整数 RGB。 */
internal data class Rgb(val r: Int, val g: Int, val b: Int)
