/*
 * Pairs a select option's id with the display value submitted for it.
 */
package com.cymera.chatwidget.domain.model

data class CollectionSelectOption(

    val id: String,

    val value: String

)
