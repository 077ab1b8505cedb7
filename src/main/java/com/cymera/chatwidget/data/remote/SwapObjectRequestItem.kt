/*
 * One object to swap, located by its bucket and objectKey.
 */
package com.cymera.chatwidget.data.remote

data class SwapObjectRequestItem(
    val id: String,
    val bucket: String,
    val objectKey: String,
)
