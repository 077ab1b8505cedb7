/*
 * A country dialing-code option, formatted two ways from the same three fields.
 */
package com.cymera.chatwidget.domain.model

data class CollectionAreaOption(
    val isoCode: String,
    val areaCode: String,
    val countryName: String,
) {
    /**
     * For isoCode "US" and areaCode "1" this gives "US +1".
     */
    val selectionValue: String
        get() = "$isoCode +$areaCode"

    /**
     * The same inputs give "US+1 " followed by countryName, with no space before the plus.
     */
    val displayText: String
        get() = "$isoCode+$areaCode $countryName"
}
