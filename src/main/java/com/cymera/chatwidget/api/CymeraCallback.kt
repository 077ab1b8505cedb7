/*
 * Single-method event listener taking a string-keyed payload map, so it can be given as a lambda.
 */
package com.cymera.chatwidget.api

fun interface CymeraCallback {
    fun onEvent(payload: Map<String, Any>)
}
