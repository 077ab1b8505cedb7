package com.cymera.chatwidget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.domain.model.CollectionConfig
import com.cymera.chatwidget.domain.model.CollectionFieldState
import com.cymera.chatwidget.domain.model.collectionFieldErrorTexts
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette

@Composable
private fun CollectionSubmitButton(
    styleState: CollectionOverlayStyleState,
    language: String,
    onClick: () -> Unit
) {
    val palette = LocalWidgetThemePalette.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(RoundedCornerShape(styleState.submitRadiusDp.dp))
            .background(palette.normal)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = chatText(language, "btn.send"),
            color = Color.White,
            fontSize = 14.sp,
            letterSpacing = 0.sp,
            lineHeight = 20.sp,
        )
    }
}

/**
 * The arguments are positional, so their order must match the CollectionOverlayStyleState
 * constructor.
 */
fun collectionOverlayStyleState(): CollectionOverlayStyleState {
    return CollectionOverlayStyleState(
        368,
        90,
        24,
        16,
        16,
        12,
        0xffe5e6eb.toInt(),
        32,
        6,
        0xfff2f3f5.toInt(),
        0xffffece8.toInt(),
        0xff1762f6.toInt(),
        0xffed4014.toInt(),
        12,
        12,
        4,
        24,
    )
}

/**
 * Fields with field_type "1" and select_type "1" start as an empty list and all others as "". The
 * value type therefore depends on both flags. LinkedHashMap keeps the fields' order.
 */
fun collectionOverlayInitialValues(fields: List<CollectionFieldState>): LinkedHashMap<String, Any> {
    return fields.associateTo(LinkedHashMap<String, Any>()) { field ->
        field.key to if (field.field_type == "1" && field.select_type == "1") emptyList<String>() else ""
    }
}

fun collectionOverlaySubmitErrors(
    config: CollectionConfig,
    values: Map<String, Any>,
    area: String,
    language: String = "zh-CN"
): Map<String, String> {
    return collectionFieldErrorTexts(config, values, area).mapValues { (_, error) ->
        collectionLocalizedErrorText(error, language)
    }
}

/**
 * Only the edited field's error is removed. Other errors stay until the next submit check.
 */
fun collectionOverlayErrorsAfterFieldChange(errors: Map<String, String>, key: String): Map<String, String> {
    return errors.filterKeys { it != key }
}

fun collectionFieldVisualState(
    field: CollectionFieldState,
    errorText: String?,
    focused: Boolean = false,
): CollectionFieldVisualState {
    val styleState = collectionOverlayStyleState()
    return CollectionFieldVisualState(
        field.key,
        if (errorText != null) {
            styleState.fieldErrorBackgroundArgb
        } else {
            styleState.fieldNormalBackgroundArgb
        },
        if (focused) styleState.fieldFocusBorderColorArgb else 0,
        errorText,
        collectionFieldMaxLength(field),
    )
}

/**
 * Trim runs before truncation, so "  abc  " with a limit of 2 gives "ab". This runs on every
 * change, so a space typed at the end is dropped at once.
 */
fun collectionNormalizeFieldInput(field: CollectionFieldState, input: String): String {
    val maxLength = collectionFieldMaxLength(field)
    return input.trim().take(maxLength)
}

fun collectionLocalizedField(field: CollectionFieldState, language: String): CollectionFieldState {
    // Only these four keys get a localized label. Other fields keep their own label.
    val label = when (field.key) {
        "name" -> chatText(language, "placeholder.name")
        "email" -> chatText(language, "placeholder.email")
        "phone" -> chatText(language, "placeholder.phone")
        "company" -> chatText(language, "placeholder.company")
        else -> field.label
    }
    return field.copy(label = label)
}

/**
 * Only exact matches of these error strings are translated. Any other error text is returned
 * unchanged.
 */
private fun collectionLocalizedErrorText(error: String, language: String): String {
    return when (error) {
        "请输入名字" -> chatText(language, "msg.requiredName")
        "请输入手机号码" -> chatText(language, "msg.requiredPhone")
        "请输入邮箱" -> chatText(language, "msg.requiredEmail")
        "请输入公司名称" -> chatText(language, "msg.requiredCompany")
        "请输入数字" -> chatText(language, "msg.inputNumber")
        "请选择区号" -> chatText(language, "msg.requiredArea")
        "手机号码格式错误" -> chatText(language, "msg.phoneFormat")
        "邮箱格式错误" -> chatText(language, "msg.emailFormat")
        "请输入日期: 2050-10-01" -> chatText(language, "msg.inputDate", mapOf("format" to ": 2050-10-01"))
        "请输入" -> chatText(language, "msg.pleaseEnter", mapOf("msg" to ""))
        "请选择" -> chatText(language, "msg.pleaseChoose", mapOf("msg" to ""))
        else -> error
    }
}

/**
 * Key checks come before field_type checks, so a "phone" field with field_type "3" gets 30, not
 * 11. Any unmatched field gets 500.
 */
private fun collectionFieldMaxLength(field: CollectionFieldState): Int {
    return when {
        field.key == "name" -> 30
        field.key == "email" -> 50
        field.key == "phone" -> 30
        field.key == "company" -> 70
        field.field_type == "2" -> 50
        field.field_type == "3" -> 11
        else -> 500
    }
}

@Composable
private fun CollectionFieldInput(
    field: CollectionFieldState,
    value: Any?,
    area: String,
    errorText: String?,
    styleState: CollectionOverlayStyleState,
    onAreaChange: (String) -> Unit,
    onValueChange: (Any) -> Unit
) {
    // The phone key is checked before field_type, so a phone field always uses the phone input
    // whatever its type.
    if (field.key == "phone") {
        CollectionPhoneField(
            field = field,
            value = value?.toString().orEmpty(),
            area = area,
            errorText = errorText,
            styleState = styleState,
            onAreaChange = onAreaChange,
            onValueChange = onValueChange,
        )
        return
    }
    if (field.field_type == "1") {
        CollectionSelectField(
            field = field,
            value = value,
            errorText = errorText,
            styleState = styleState,
            onValueChange = onValueChange,
        )
        return
    }
    // Only this branch trims and truncates. Phone and select values go to onValueChange as given.
    CollectionTextField(
        field = field,
        value = value?.toString().orEmpty(),
        errorText = errorText,
        styleState = styleState,
        onValueChange = { onValueChange(collectionNormalizeFieldInput(field, it)) },
    )
}
