/*
 * Declares one hook through which events arrive as string-keyed maps.
 */
package com.cymera.chatwidget

interface CymeraCallback {
    fun onEvent(payload: Map<String, Any>)
}
