/*
 * Per-field form state whose required is a Boolean, unlike CollectionFieldOption's string flag.
 */
package com.cymera.chatwidget.domain.model

data class CollectionFieldState(
    val key: String,
    val label: String,
    val field_type: String,
    val required: Boolean,
    val select_type: String,
    val select_content: List<CollectionSelectOption>,
)
