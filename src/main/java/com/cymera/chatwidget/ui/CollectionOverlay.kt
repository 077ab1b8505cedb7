/*
 * Shows a data-collection form as a full-screen overlay and handles its edit and submit cycle. The
 * public overlay turns the config into localized fields and keeps three pieces of state: an answer
 * map, the phone area string and a map of error texts per field. It passes that state down to the
 * rows and the submit button. Row callbacks write answers and clear that field's error. On submit,
 * every error is recomputed and the caller's callback runs only when none remain. The helpers
 * below pick each row's look, input limits, keyboard type and localized texts from the field's key
 * and type strings.
 */
package com.cymera.chatwidget.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import com.cymera.chatwidget.domain.model.CollectionConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.domain.model.collectionFormFields
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.style.TextAlign
import com.cymera.chatwidget.domain.model.CollectionFieldState
import com.cymera.chatwidget.domain.model.CollectionSelectOption
import com.cymera.chatwidget.domain.model.collectionFieldErrorTexts
import com.cymera.chatwidget.ui.theme.LocalWidgetThemePalette
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import com.cymera.chatwidget.domain.model.collectionAreaOptions
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle

// Text-only overlay: builds a config that carries just the text and shows it as a survey.
@Composable
fun CollectionOverlay(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Only guidance is set; every other field keeps its default.
    val placeholderConfig =
        CollectionConfig(
            guidance = text,
        )
    // A plain "survey" type and a no-op submit callback are passed. No onClose is given, so the
    // close button below the card is not drawn.
    CollectionOverlay(
        config = placeholderConfig,
        type = "survey",
        onSubmit = { _, _ -> },
        modifier = modifier,
    )
}

// Full-screen collection form: a dimmed scrim with a centered card and an optional close button below it.
@Composable
fun CollectionOverlay(
    config: CollectionConfig,
    type: String,
    onSubmit: (Map<String, Any?>, String?) -> Unit,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null
) {
    val language = LocalChatLanguage.current
    // The type is a remember key even though the mapping does not read it. Changing the config,
    // the type or the language therefore rebuilds the field list, which in turn resets every
    // answer, the area and the errors below.
    val fields = remember(config, type, language) {
        config.collectionFormFields().map { collectionLocalizedField(it, language) }
    }
    // The answers, the area and the per-field errors are keyed on the field list, so
    // they start over when that list changes. The answers live in a state map so each edit
    // recomposes the rows.
    val values = remember(fields) { mutableStateMapOf<String, Any?>().apply { putAll(collectionOverlayInitialValues(fields)) } }
    val fieldErrors = remember(fields) { mutableStateOf(emptyMap<String, String>()) }
    val areaState = remember(fields) { mutableStateOf("") }
    // Built again on each composition from fixed values. Nothing in it is remembered state.
    val style = collectionOverlayStyleState()

    // The scrim fills the whole overlay, and its 16 dp padding keeps the card off the screen
    // edges. The column inside stacks the card and the optional close button.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The shadow, the border and the surface use the same rounded shape, so the outline
            // and the clip line up at the configured radius.
            Surface(
                modifier = Modifier
                    .widthIn(max = style.formMaxWidthDp.dp)
                    .fillMaxWidth()
                    .shadow(elevation = 12.dp, shape = RoundedCornerShape(style.formRadiusDp.dp))
                    .border(1.dp, Color(style.formBorderColorArgb), RoundedCornerShape(style.formRadiusDp.dp)),
                shape = RoundedCornerShape(style.formRadiusDp.dp),
                color = Color.White
            ) {
                // The overlay's callback takes a nullable area, so it can stand in for the
                // non-null area parameter here. The area handed to it is always the non-null
                // string from the area state.
                collectionOverlayContent(config, type, fields, values, style, areaState, fieldErrors, language, onSubmit)
            }
            // The close button is composed only when a close handler is supplied. Clicking the
            // round "x" just calls that handler and leaves the form state as it is.
            if (onClose != null) {
                Spacer(modifier = Modifier.height(style.closeTopMarginDp.dp))
                Box(
                    modifier = Modifier
                        .size(style.closeSizeDp.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f))
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "x",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}

/**
 * Reading the state's value during composition subscribes the caller, so changing the area
 * recomposes the form.
 */
private fun readArea(state: MutableState<String>): String = state.value

private fun readErrors(state: MutableState<Map<String, String>>): Map<String, String> = state.value

@Composable
internal fun collectionOverlayContent(
    config: CollectionConfig,
    type: String,
    fields: List<CollectionFieldState>,
    values: SnapshotStateMap<String, Any?>,
    styleState: CollectionOverlayStyleState,
    areaState: MutableState<String>,
    errorsState: MutableState<Map<String, String>>,
    language: String,
    onSubmit: (Map<String, Any?>, String) -> Unit
) {
    // The area and the errors are read once here and passed down as plain values. Each write to
    // their states recomposes this call with fresh values.
    CollectionFormContent(
        config = config,
        type = type,
        fields = fields,
        values = values,
        area = readArea(areaState),
        errors = readErrors(errorsState),
        styleState = styleState,
        onAreaChange = { area ->
            setCollectionOverlayString(areaState, area)
            // The area code belongs to the phone field, so its error is cleared with it.
            setCollectionOverlayMap(errorsState, collectionOverlayErrorsAfterFieldChange(readErrors(errorsState), "phone"))
        },
        onValueChange = { field, value ->
            values[field.key] = value
            setCollectionOverlayMap(errorsState, collectionOverlayErrorsAfterFieldChange(readErrors(errorsState), field.key))
        },
        onSubmit = {
            submitCollectionForm(config, values, language, onSubmit, areaState, errorsState)
        }
    )
}

/**
 * Validates the current answers and the area, then stores the result. Because the whole error map
 * is replaced, errors fixed since the last attempt disappear too. The callback gets toMap() copies
 * rather than the live state map.
 */
private fun submitCollectionForm(
    config: CollectionConfig,
    values: SnapshotStateMap<String, Any?>,
    language: String,
    onSubmit: (Map<String, Any?>, String) -> Unit,
    areaState: MutableState<String>,
    errorsState: MutableState<Map<String, String>>
) {
    val nextErrors = collectionOverlaySubmitErrors(
        config = config,
        values = values.toMap(),
        area = readArea(areaState),
        language = language
    )
    setCollectionOverlayMap(errorsState, nextErrors)
    // Submission is blocked while any field has an error. The errors stay visible under their rows
    // until the user edits those fields.
    if (nextErrors.isEmpty()) {
        onSubmit(values.toMap(), readArea(areaState))
    }
}

/**
 * The guidance title sits at the top and each field row follows in list order. A divider and the
 * send button close the form. Every row gets the same shared area value, though only the phone row
 * uses it.
 */
@Composable
private fun CollectionFormContent(
    config: CollectionConfig,
    type: String,
    fields: List<CollectionFieldState>,
    values: Map<String, Any?>,
    area: String,
    errors: Map<String, String>,
    styleState: CollectionOverlayStyleState,
    onAreaChange: (String) -> Unit,
    onValueChange: (CollectionFieldState, Any?) -> Unit,
    onSubmit: () -> Unit
) {
    val language = LocalChatLanguage.current
    Column(
        modifier = Modifier.padding(
            start = styleState.formPaddingHorizontalDp.dp,
            top = styleState.formPaddingTopDp.dp,
            end = styleState.formPaddingHorizontalDp.dp,
            bottom = styleState.formPaddingBottomDp.dp
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = localizedCollectionGuidance(config, type, language),
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF1D2129),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Each row looks up its own answer and error by field key. A missing key gives null,
            // which the rows show as empty and error-free.
            fields.forEach { field ->
                CollectionFieldInput(
                    field,
                    values[field.key],
                    area,
                    errors[field.key],
                    styleState,
                    onAreaChange,
                    { onValueChange(field, it) }
                )
            }
        }
        Spacer(Modifier.height(styleState.footerTopMarginDp.dp))
        // A 1 dp box drawn in the form's border colour serves as the divider above the footer.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(styleState.formBorderColorArgb)))
        Spacer(Modifier.height(styleState.footerTopPaddingDp.dp))
        CollectionSubmitButton(styleState, language, onSubmit)
    }
}

/**
 * A full-width 36 dp button filled with the theme palette's normal colour. Its label comes from
 * chatText with the "btn.send" key.
 */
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
 * The values are passed by position, so their order must match the parameter order of
 * CollectionOverlayStyleState's constructor.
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
 * Seeds one empty answer per field, in field order. A field with field_type "1" and select_type
 * "1" starts as an empty list because selectOption stores a list of ids for it; every other field
 * starts as "". If two fields share a key, the later one's seed overwrites the earlier.
 */
fun collectionOverlayInitialValues(fields: List<CollectionFieldState>): LinkedHashMap<String, Any> {
    return fields.associateTo(LinkedHashMap<String, Any>()) { field ->
        field.key to if (field.field_type == "1" && field.select_type == "1") emptyList<String>() else ""
    }
}

/**
 * Error keys are kept from collectionFieldErrorTexts, and each message is swapped for its
 * localized text. The language defaults to "zh-CN" when none is given.
 */
fun collectionOverlaySubmitErrors(
    config: CollectionConfig,
    values: Map<String, Any?>,
    area: String,
    language: String = "zh-CN"
): Map<String, String> {
    return config.collectionFieldErrorTexts(values, area).mapValues { (_, error) ->
        collectionLocalizedErrorText(error, language)
    }
}

/**
 * Returns a new map without that key. If the key has no error, the result holds the same entries
 * as the input.
 */
fun collectionOverlayErrorsAfterFieldChange(errors: Map<String, String>, key: String): Map<String, String> {
    return errors.filterKeys { it != key }
}

/**
 * Example: a field with an error and focus gets the error background and the focus border colour.
 * An unfocused field gets 0 as its border colour, which CollectionFieldContainer treats as no
 * border.
 */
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
 * The input is trimmed first and then cut to the field's limit. For the "name" key, "  Ann  "
 * becomes "Ann", and 40 typed characters keep only the first 30. This runs on every keystroke, not
 * just at submit.
 */
fun collectionNormalizeFieldInput(field: CollectionFieldState, input: String): String {
    val maxLength = collectionFieldMaxLength(field)
    return input.trim().take(maxLength)
}

/**
 * Only the keys name, email, phone and company get a localized placeholder label. Any other key
 * keeps the label it came with. A changed copy is returned and the input field is left alone.
 */
fun collectionLocalizedField(field: CollectionFieldState, language: String): CollectionFieldState {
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
 * Maps the fixed error strings that the validation returns to chatText keys in the chosen
 * language. A string that matches none of them is shown as it is. The generic enter and choose
 * messages get an empty "msg" argument.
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
 * Key checks come before type checks. A field keyed "phone" with field_type "3" therefore gets 30
 * characters, not 11. An unmatched field falls back to 500.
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
    onValueChange: (Any?) -> Unit
) {
    // The phone key is checked before the type, so a phone field is always drawn with the area
    // selector, whatever its field_type is.
    if (field.key == "phone") {
        CollectionPhoneField(
            field = field,
            phoneValue = value?.toString().orEmpty(),
            phoneArea = area,
            errorText = errorText,
            style = styleState,
            onPhoneAreaChange = onAreaChange,
            onPhoneValueChange = onValueChange,
        )
        return
    }
    // Select answers are passed through unchanged. Only typed text goes through
    // collectionNormalizeFieldInput.
    if (field.field_type == "1") {
        CollectionSelectField(
            field = field,
            value = value,
            error = errorText,
            style = styleState,
            onValueChange = onValueChange,
        )
        return
    }
    CollectionTextField(
        field = field,
        value = value?.toString().orEmpty(),
        errorText = errorText,
        style = styleState,
        onValueChange = { onValueChange(collectionNormalizeFieldInput(field, it)) },
    )
}

@Composable
private fun CollectionTextField(
    field: CollectionFieldState,
    value: String,
    errorText: String?,
    style: CollectionOverlayStyleState,
    onValueChange: (String) -> Unit
) {
    // The focus flag is local to the row and only changes the border colour.
    var focused by remember { mutableStateOf(false) }
    val visualState = collectionFieldVisualState(field, errorText, focused)

    CollectionFieldContainer(visualState, style) {
        CollectionFieldPrefix(collectionFieldPrefix(field))
        CollectionBasicInput(
            value = value,
            placeholder = field.label,
            keyboardType = collectionKeyboardType(field),
            onValueChange = onValueChange,
            onFocusChange = { focused = it },
            modifier = Modifier.weight(1f)
        )
    }
    CollectionErrorText(errorText, style)
}

@Composable
private fun CollectionPhoneField(
    field: CollectionFieldState,
    phoneValue: String,
    phoneArea: String,
    errorText: String?,
    style: CollectionOverlayStyleState,
    onPhoneAreaChange: (String) -> Unit,
    onPhoneValueChange: (String) -> Unit
) {
    // The area selector and the number input share one focus flag, so whichever of them reported
    // focus last sets the border.
    var focused by remember { mutableStateOf(false) }
    val visualState = collectionFieldVisualState(field, errorText, focused)

    CollectionFieldContainer(visualState, style) {
        CollectionAreaSelector(
            area = phoneArea,
            onAreaChange = onPhoneAreaChange,
            onFocusChange = { focused = it },
            modifier = Modifier.width(120.dp)
        )
        // Thin divider between the area selector and the number input
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(style.fieldHeightDp.dp)
                .background(Color.Black.copy(alpha = 0.08f))
        )
        // The number is trimmed and capped like any text field. For the "phone" key the cap is 30
        // characters.
        CollectionBasicInput(
            value = phoneValue,
            placeholder = field.label,
            keyboardType = KeyboardType.Phone,
            onValueChange = { raw -> onPhoneValueChange(collectionNormalizeFieldInput(field, raw)) },
            onFocusChange = { focused = it },
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
        )
    }
    CollectionErrorText(errorText, style)
}

/**
 * Caps what can be typed into the area box while searching.
 */
private const val COLLECTION_MAX_AREA_LENGTH: Int = 30

// Text field for the dialing area, with a dropdown of matching area options.
@Composable
private fun CollectionAreaSelector(
    area: String,
    onAreaChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    // Keyed on the committed area, so the local text resets whenever a new area is stored from
    // outside.
    var areaInput by remember(area) { mutableStateOf(area) }
    // The matches are recomputed only when the typed text changes, and at most 50 of them go into
    // the menu.
    val options = remember(areaInput) { collectionAreaOptions(areaInput).take(50) }
    val language = LocalChatLanguage.current
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Clicking the row opens the menu and reports focus, the same as focusing the text box
        // does.
        val openSelector = remember(onFocusChange) {
            {
                expanded = true
                onFocusChange(true)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .clickable(onClick = openSelector)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "+",
                color = Color(0xFF86909C),
                fontSize = 14.sp,
                letterSpacing = 0.sp,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.width(6.dp))
            // While the menu is open, the box shows the local search text. While it is closed, it
            // shows the committed area.
            BasicTextField(
                value = if (expanded) areaInput else area,
                onValueChange = remember(areaInput) {
                    { value: String ->
                        areaInput = value.take(COLLECTION_MAX_AREA_LENGTH)
                        // Typing only filters the menu and never commits a value. The area changes
                        // only when an option is clicked.
                        expanded = true
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focusState ->
                        onFocusChange(focusState.isFocused)
                        // Gaining focus opens the menu. Losing focus reports false but does not
                        // close it.
                        if (focusState.isFocused) expanded = true
                    },
                singleLine = true,
                textStyle = collectionInputTextStyle(),
                cursorBrush = SolidColor(LocalWidgetThemePalette.current.normal),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder checks the same text the box is showing, so it appears
                        // whenever that visible text is blank.
                        if ((if (expanded) areaInput else area).isBlank()) {
                            Text(
                                text = chatText(LocalChatLanguage.current, "label.area"),
                                color = LocalWidgetThemePalette.current.normal.copy(alpha = 0.54f),
                                fontSize = 14.sp
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }
        // Dismissing the menu throws away typed text that was not chosen by putting back the
        // committed area.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = remember(areaInput, area, onFocusChange) {
                {
                    expanded = false
                    areaInput = area
                    onFocusChange(false)
                }
            },
            modifier = Modifier.heightIn(max = 240.dp),
            content = {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = localizedCollectionAreaDisplayText(option, language),
                                color = LocalWidgetThemePalette.current.normal,
                                fontSize = 14.sp
                            )
                        },
                        onClick = {
                            onAreaChange(option.selectionValue)
                            areaInput = option.selectionValue
                            expanded = false
                            onFocusChange(false)
                        }
                    )
                }
            }
        )
    }
}

// A select field that shows the chosen option labels and opens a dropdown menu of the field's options.
@Composable
private fun CollectionSelectField(
    field: CollectionFieldState,
    value: Any?,
    error: String?,
    style: CollectionOverlayStyleState,
    onValueChange: (Any?) -> Unit
) {
    // The open flag and the focus flag are local to this row. The row counts as focused while
    // either is true.
    val expanded = remember { mutableStateOf(false) }
    val focusedState = remember { mutableStateOf(false) }
    // Normalizes the answer into a list of ids. For example, listOf("1", "2") keeps both ids, "3"
    // becomes ["3"], and "" or null becomes an empty list.
    val selectedIds = when (value) {
        is Iterable<*> -> value.mapNotNull { it?.toString() }
        null -> emptyList()
        else -> value.toString().takeIf { it.isNotEmpty() }?.let { listOf(it) }.orEmpty()
    }
    // Labels follow the order of the options, not the order they were picked in. Ids that match no
    // option are left out.
    val selectedText = field.select_content
        .filter { option -> selectedIds.contains(option.id) }
        .joinToString(", ") { it.value }
    val focused = focusedState.value || expanded.value
    val state = collectionFieldVisualState(field, error, focused)
    Box {
        // Clicking anywhere on the row opens the menu and marks it focused.
        CollectionFieldContainer(state, style, Modifier.clickable {
            expanded.value = true
            focusedState.value = true
        }) {
            CollectionFieldPrefix("*")
            // With nothing selected, the field label is shown in a lighter colour as a
            // placeholder.
            Text(
                text = selectedText.ifEmpty { field.label },
                modifier = Modifier.weight(1f),
                color = Color(if (selectedText.isEmpty()) 0xFF4E5969 else 0xFF1D2129),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "v",
                color = Color(0xFF86909C),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                letterSpacing = 0.sp
            )
        }
        // Dismissing the menu closes it and clears focus, and the answer is left as it was.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = {
                expanded.value = false
                focusedState.value = false
            },
            modifier = Modifier.heightIn(max = 240.dp)
        ) {
            field.select_content.forEach { option ->
                val selected = selectedIds.contains(option.id)
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(option.value, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A check mark is shown next to each option whose id is in the current
                            // answer.
                            if (selected) Text("✓", color = LocalWidgetThemePalette.current.normal)
                        }
                    },
                    onClick = { selectOption(field, onValueChange, selected, selectedIds, option, expanded, focusedState) }
                )
            }
        }
    }
    CollectionErrorText(error, style)
}

// Fixed-height line below a field; shows the error text when there is one, keeps the space otherwise.
@Composable
private fun CollectionErrorText(errorText: String?, style: CollectionOverlayStyleState) {
    // The 20 dp height is kept even when there is no error, so rows don't move when an error
    // appears or goes away.
    Box(modifier = Modifier.fillMaxWidth().height(20.dp), contentAlignment = Alignment.CenterStart) {
        if (errorText != null) {
            Text(text = errorText, color = Color(style.errorTextColorArgb), fontSize = 12.sp, letterSpacing = 0.sp, lineHeight = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/**
 * The key decides the small symbol in front of the input. Any other key gets "*".
 */
private fun collectionFieldPrefix(field: CollectionFieldState): String {
    return when (field.key) {
        "name" -> "N"
        "email" -> "@"
        "phone" -> "+"
        "company" -> "C"
        else -> "*"
    }
}

/**
 * The email and phone keys decide the keyboard first. After them, field_type "3" gets a number
 * keyboard, and everything else gets plain text.
 */
private fun collectionKeyboardType(field: CollectionFieldState): KeyboardType {
    return when {
        field.key == "email" -> KeyboardType.Email
        field.key == "phone" -> KeyboardType.Phone
        field.field_type == "3" -> KeyboardType.Number
        else -> KeyboardType.Text
    }
}

private fun collectionInputTextStyle(): TextStyle = TextStyle(
    color = Color(0xFF1D2129),
    fontSize = 14.sp,
    lineHeight = 20.sp,
    letterSpacing = 0.sp,
)

private fun setCollectionOverlayString(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCollectionOverlayMap(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun setAreaSelectorString(state: MutableState<String>, value: String) {
    state.value = value
}

// The bordered row every field sits in; a border colour of 0 draws no border.
@Composable
private fun CollectionFieldContainer(
    state: CollectionFieldVisualState,
    style: CollectionOverlayStyleState,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // The clip and the optional border use the same shape, so the background and the outline keep
    // the same rounded corners.
    val shape = RoundedCornerShape(style.fieldRadiusDp.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(style.fieldHeightDp.dp)
            .clip(shape)
            .background(Color(state.backgroundColorArgb))
            .then(if (state.borderColorArgb != 0) Modifier.border(1.dp, Color(state.borderColorArgb), shape) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
private fun CollectionFieldPrefix(text: String) {
    // Left padding and a 6 dp gap after the symbol set where the input text starts.
    Text(
        text = text,
        modifier = Modifier.padding(start = 10.dp),
        color = Color(0xFF86909C),
        fontSize = 14.sp,
        letterSpacing = 0.sp,
        lineHeight = 20.sp
    )
    Spacer(modifier = Modifier.width(6.dp))
}

@Composable
private fun CollectionBasicInput(
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // One line only, with the keyboard type passed through and focus changes forwarded. Length
    // limits and trimming are left to the caller's callback.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onFocusChanged { onFocusChange(it.isFocused) },
        singleLine = true,
        textStyle = collectionInputTextStyle(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(LocalWidgetThemePalette.current.normal),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is shown under the input only while the value is empty.
                if (value.isEmpty()) {
                    Text(text = placeholder, color = Color(0xFF4E5969), fontSize = 14.sp, lineHeight = 20.sp)
                }
                innerTextField()
            }
        }
    )
}

/**
 * A multi-select field (select_type "1") toggles the option in its id list and keeps the menu
 * open; a single select stores the option id and closes the menu and the focus.
 */
private fun selectOption(
    field: CollectionFieldState,
    onValueChange: (Any?) -> Unit,
    selected: Boolean,
    selectedIds: List<String>,
    option: CollectionSelectOption,
    expanded: MutableState<Boolean>,
    focusedState: MutableState<Boolean>
) {
    // For example, with ids ["1", "2"], clicking option "2" stores ["1"] and clicking option "3"
    // stores ["1", "2", "3"]. The menu stays open for more picks.
    if (field.select_type == "1") {
        onValueChange(if (selected) selectedIds - option.id else selectedIds + option.id)
    } else {
        // A single select stores the bare id string rather than a list, then closes the menu and
        // clears focus.
        onValueChange(option.id)
        expanded.value = false
        focusedState.value = false
    }
}
