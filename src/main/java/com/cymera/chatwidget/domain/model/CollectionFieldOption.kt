/*
 * A form field definition; required and select_type stay strings, and select options default to
 * empty.
 */
package com.cymera.chatwidget.domain.model

data class CollectionFieldOption(
    val id: String,
    val name: String,
    val field_type: String,
    val required: String,
    val key: String,
    val field_name: String = "",
    val select_type: String = "0",
    val select_content: List<CollectionSelectOption> = emptyList(),
)
