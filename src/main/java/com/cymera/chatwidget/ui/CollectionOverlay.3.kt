package com.cymera.chatwidget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.domain.model.CollectionConfig
import com.cymera.chatwidget.domain.model.CollectionFieldState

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
    // Reading the states here, during composition, makes the form recompose when the area or
    // errors change.
    CollectionFormContent(
        config = config,
        type = type,
        fields = fields,
        values = values,
        area = readArea(areaState),
        errors = readErrors(errorsState),
        styleState = styleState,
        onAreaChange = { area ->
            setArea(areaState, area)
            // The area code belongs to the phone field, so its error is cleared with it.
            setErrors(errorsState, collectionOverlayErrorsAfterFieldChange(readErrors(errorsState), "phone"))
        },
        onValueChange = { field, value ->
            values[field.key] = value
            setErrors(errorsState, collectionOverlayErrorsAfterFieldChange(readErrors(errorsState), field.key))
        },
        onSubmit = {
            submitCollectionForm(config, values, language, onSubmit, areaState, errorsState)
        }
    )
}

/**
 * Validates the whole form and calls onSubmit only when every field passes.
 */
private fun submitCollectionForm(
    config: CollectionConfig,
    values: SnapshotStateMap<String, Any?>,
    language: String,
    onSubmit: (Map<String, Any?>, String) -> Unit,
    areaState: MutableState<String>,
    errorsState: MutableState<Map<String, String>>
) {
    // Validation runs on a snapshot copy of the entered values, and the same contents are sent on
    // success.
    val nextErrors = collectionOverlaySubmitErrors(
        config = config,
        values = values.toMap(),
        area = readArea(areaState),
        language = language
    )
    // Errors are always replaced, so messages from an earlier attempt vanish once their fields
    // pass.
    setErrors(errorsState, nextErrors)
    // Only an empty error map lets the form go out; any error blocks the callback and stays shown.
    if (nextErrors.isEmpty()) {
        onSubmit(values.toMap(), readArea(areaState))
    }
}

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
    // The heading and button text use the ambient language, while validation messages use the
    // language parameter.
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
            // A field with no entry in errors gets null and shows no message.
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
        // A 1dp rule in the form border colour separates the fields from the submit button.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(styleState.formBorderColorArgb)))
        Spacer(Modifier.height(styleState.footerTopPaddingDp.dp))
        CollectionSubmitButton(styleState, language, onSubmit)
    }
}
