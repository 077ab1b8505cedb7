/*
 * Turns a collection config into form field states, checks the values a user entered for each
 * field, and packs the accepted values into request bodies for creating a visitor and updating a
 * profile. Every function here reads the same active field list, so the field order in each result
 * follows the config, or the default list when the config has none. Select fields hold option ids,
 * which are resolved to their display values before submission. Phone numbers get the area code
 * digits added in front. The WidgetInfo helpers use online state and switches to decide which
 * collection mode applies, and whether it is enabled, required or covers the input.
 */
package com.cymera.chatwidget.domain.model

/**
 * Holds the raw pieces and the two ready-made request bodies. Both bodies are built from the same
 * payload map.
 */
internal data class CollectionSubmitState(
    val source: String,
    val title: String,
    val payload: Map<String, Any>,
    val customFieldTitle: Map<String, String>,
    val createVisitorBody: Map<String, Any>,
    val updateProfileBody: Map<String, Any>
)

internal fun CollectionConfig.collectionFormFields(): List<CollectionFieldState> {
    /**
     * A field counts as required when its required text parses to 1.0, so "1" and "1.0" qualify
     * but "true" does not.
     */
    return activeFieldOptions().map { option ->
        CollectionFieldState(
            key = option.key,
            label = option.collectionFieldLabel(),
            field_type = option.field_type,
            required = option.required.toDoubleOrNull() == 1.0,
            select_type = option.select_type,
            select_content = option.select_content
        )
    }
}

internal fun CollectionConfig.collectionSubmitState(
    title: String,
    type: String,
    values: Map<String, Any?>,
    area: String = ""
): CollectionSubmitState {
    val options = activeFieldOptions()
    val payload = linkedMapOf<String, Any>()
    val customTitle = linkedMapOf<String, String>()
    options.forEach { option ->
        val value = option.collectionPayloadValue(values[option.key], area)
        // Null, empty strings and lists with no non-empty element are skipped, so a blank optional
        // field sends nothing and gets no title.
        if (value.hasCollectionValue()) {
            payload[option.key] = value
            // The built-in keys name, email, phone and company are sent without a custom title;
            // only other fields carry their configured name.
            if (!option.isCompanyOption()) {
                customTitle[option.key] = option.name
            }
        }
    }
    return CollectionSubmitState(
        source = type,
        title = title,
        payload = payload,
        customFieldTitle = customTitle,
        createVisitorBody = linkedMapOf<String, Any>().apply {
            putAll(payload)
            // The "type" entry is put after the payload, so it replaces any payload entry with the
            // same key.
            put("type", type)
        },
        updateProfileBody = mapOf(
            "source" to type,
            "title" to title,
            "payload" to payload,
            "custom_field_title" to customTitle
        )
    )
}

/**
 * True only when no active field reports an error.
 */
internal fun CollectionConfig.collectionRequiredFieldsSatisfied(values: Map<String, Any?>, area: String = ""): Boolean =
    collectionFieldErrorTexts(values, area).isEmpty()

internal fun CollectionConfig.collectionFieldErrorTexts(
    values: Map<String, Any?>,
    area: String = ""
): Map<String, String> {
    val errors = linkedMapOf<String, String>()
    // The linked map is filled in active-field order, so the errors keep the field order.
    activeFieldOptions().forEach { option ->
        val message = option.collectionFieldErrorText(values[option.key], area)
        if (message != null) errors[option.key] = message
    }
    return errors
}

/**
 * Offline mode applies only when the widget is offline and offline collection is switched on;
 * otherwise the survey settings are used.
 */
internal fun WidgetInfo.collectionType(): String =
    if (!isOnline && offline_survey.collect_switch) "offline" else "survey"

internal fun WidgetInfo.enabledCollect(collectionType: String, hasRecored: Boolean, isSandbox: Boolean): Boolean =
    when {
        // Sandbox sessions and visitors that already have a record never get collection, whatever
        // the switches say.
        isSandbox || hasRecored -> false
        collectionType == "offline" -> offline_survey.collect_switch
        else -> collect_information.collect_switch
    }

internal fun WidgetInfo.requiredCollect(collectionType: String, isSandbox: Boolean): Boolean =
    when {
        // Unlike enabledCollect, this does not look at hasRecored.
        isSandbox -> false
        collectionType == "offline" -> offline_survey.collect_required
        else -> collect_information.collect_required
    }

/**
 * True only when replies are allowed, collection is enabled for the current mode, and that mode's
 * button switch is on.
 */
internal fun WidgetInfo.coverInputByCollection(hasRecored: Boolean, isSandbox: Boolean): Boolean {
    if (is_disable_reply) return false
    val collectionType = collectionType()
    if (!enabledCollect(collectionType, hasRecored, isSandbox)) return false
    return if (collectionType == "offline") offline_survey.collect_btn_switch else collect_information.collect_btn_switch
}

/**
 * An empty configured list falls back to the default options.
 */
internal fun CollectionConfig.activeFieldOptions(): List<CollectionFieldOption> =
    field_options.ifEmpty { DEFAULT_COLLECTION_FIELD_OPTIONS }

/**
 * Built-in keys get fixed labels; any other key shows the option's configured name.
 */
private fun CollectionFieldOption.collectionFieldLabel(): String =
    when (key) {
        "name" -> "名字"
        "email" -> "邮箱"
        "phone" -> "手机号"
        "company" -> "公司"
        else -> name
    }

/**
 * For phone, the digits after "+" in area go in front: area "+44" with "7700" gives "447700". An
 * area without "+" adds nothing.
 */
private fun CollectionFieldOption.collectionPayloadValue(value: Any?, area: String): Any =
    when {
        // Type "1" accepts one id, a list or an array. It drops blank ids, ids with no matching
        // select_content entry and empty display values, and always returns a list.
        field_type == "1" ->
            // Selected option ids are mapped to their display values
            when (value) {
                is Iterable<*> -> value.mapNotNull { it?.toString()?.takeIf(String::isNotEmpty) }
                is Array<*> -> value.mapNotNull { it?.toString()?.takeIf(String::isNotEmpty) }
                null -> emptyList()
                else -> value.toString().takeIf(String::isNotEmpty)?.let { listOf(it) }.orEmpty()
            }
                .mapNotNull { id -> select_content.find { it.id == id }?.value }
                .filter { it.isNotEmpty() }

        else -> value?.toString().orEmpty().let { text ->
            if (key == "phone" && text.isNotEmpty()) "${area.substringAfter("+", "")}$text" else text
        }
    }

/**
 * A non-null scalar counts when its string form is non-empty; a list or array counts when at least
 * one element does.
 */
private fun Any?.hasCollectionValue(): Boolean =
    when (this) {
        is Iterable<*> -> any { it?.toString().orEmpty().isNotEmpty() }
        is Array<*> -> any { it?.toString().orEmpty().isNotEmpty() }
        null -> false
        else -> toString().isNotEmpty()
    }

private fun CollectionFieldOption.isCompanyOption(): Boolean = key in setOf("name", "email", "phone", "company")

private fun CollectionFieldOption.collectionFieldErrorText(value: Any?, area: String): String? {
    // Uses the same 1.0 rule as collectionFormFields.
    val required = required.toDoubleOrNull() == 1.0
    return when {
        key == "email" -> {
            val email = value?.toString().orEmpty()
            when {
                // An empty email is an error only when the field is required; any non-empty email
                // must match the regex, even when optional.
                email.isEmpty() -> if (required) COLLECTION_REQUIRED_EMAIL_TEXT else null
                COLLECTION_EMAIL_REGEX.matches(email) -> null
                else -> COLLECTION_EMAIL_FORMAT_TEXT
            }
        }

        // Checks the raw phone, before collectionPayloadValue adds the area prefix.
        key == "phone" -> collectionPhoneErrorText(value?.toString().orEmpty(), area, required)

        key == "name" ->
            if (required && value?.toString().orEmpty().isEmpty()) COLLECTION_REQUIRED_NAME_TEXT else null

        key == "company" ->
            if (required && value?.toString().orEmpty().isEmpty()) COLLECTION_REQUIRED_COMPANY_TEXT else null

        // Custom fields are checked only when required; an optional custom field never produces an
        // error.
        required -> {
            val payloadValue = collectionPayloadValue(value, area)
            // Date type "2" and number type "3" check the raw input text, while select and other
            // types check the converted payload value.
            when (field_type) {
                "1" -> if (payloadValue.hasCollectionValue()) null else COLLECTION_PLEASE_CHOOSE_TEXT

                "2" -> if (value?.toString().orEmpty().isValidCollectionDate()) {
                    null
                } else {
                    COLLECTION_INPUT_DATE_TEXT
                }

                "3" -> if (COLLECTION_NUMBER_REGEX.matches(value?.toString().orEmpty())) {
                    null
                } else {
                    COLLECTION_INPUT_NUMBER_TEXT
                }

                else -> if (payloadValue.hasCollectionValue()) null else COLLECTION_PLEASE_ENTER_TEXT
            }
        }

        else -> null
    }
}

private fun collectionPhoneErrorText(phone: String, area: String, required: Boolean): String? {
    val hasPhone = phone.isNotEmpty()
    val hasCountry = area.isNotEmpty()
    return when {
        // The optional cases run first: a blank optional phone and area pass, and a malformed
        // optional phone fails on format. After that, a missing area or phone gives an error even
        // for an optional field, e.g. phone "7700123456" with an empty area returns the area
        // message.
        !required && !hasPhone && !hasCountry -> null
        !required && hasPhone && !phone.matches(COLLECTION_PHONE_REGEX) -> COLLECTION_PHONE_FORMAT_TEXT
        !hasCountry -> COLLECTION_REQUIRED_AREA_TEXT
        !hasPhone -> COLLECTION_REQUIRED_PHONE_TEXT
        phone.matches(COLLECTION_PHONE_REGEX) -> null
        else -> COLLECTION_PHONE_FORMAT_TEXT
    }
}

private val COLLECTION_EMAIL_REGEX =
    Regex("^[A-Za-z\\d]+([-_.][A-Za-z\\d]+)*@([A-Za-z\\d]+[-.])+[A-Za-z\\d]{2,12}$")
private val COLLECTION_PHONE_REGEX =
    Regex("^(\\+?\\d+[ -]?)?(\\(\\d+\\))?( ?/ ?)?([\\s\\-.]?\\d{1,5}){5,}.*\\d$")
private val COLLECTION_DATE_REGEX =
    Regex("^\\d{4}-\\d{2}-\\d{2}$")
/**
 * One to eleven digits, so "007" passes and "-1" or "1.5" fail.
 */
private val COLLECTION_NUMBER_REGEX =
    Regex("^\\d{1,11}$")

private const val COLLECTION_REQUIRED_EMAIL_TEXT = "请输入邮箱"
private const val COLLECTION_REQUIRED_NAME_TEXT = "请输入名字"
private const val COLLECTION_REQUIRED_COMPANY_TEXT = "请输入公司名称"
private const val COLLECTION_REQUIRED_PHONE_TEXT = "请输入手机号码"
private const val COLLECTION_REQUIRED_AREA_TEXT = "请选择区号"
private const val COLLECTION_EMAIL_FORMAT_TEXT = "邮箱格式错误"
private const val COLLECTION_PHONE_FORMAT_TEXT = "手机号码格式错误"
private const val COLLECTION_PLEASE_CHOOSE_TEXT = "请选择"
private const val COLLECTION_PLEASE_ENTER_TEXT = "请输入"
private const val COLLECTION_INPUT_DATE_TEXT = "请输入日期: 2050-10-01"
private const val COLLECTION_INPUT_NUMBER_TEXT = "请输入数字"

private fun String.isValidCollectionDate(): Boolean {
    if (!matches(COLLECTION_DATE_REGEX)) return false
    // The regex fixes the digit positions, so these substring and toInt calls cannot fail.
    val year = substring(0, 4).toInt()
    val month = substring(5, 7).toInt()
    val day = substring(8, 10).toInt()
    if (month !in 1..12) return false
    val maxDay = when (month) {
        // "2024-02-29" passes; "1900-02-29" fails because 1900 is divisible by 100 but not by 400.
        2 -> if (isLeapYear(year)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
    return day in 1..maxDay
}

private fun isLeapYear(year: Int): Boolean =
    year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
