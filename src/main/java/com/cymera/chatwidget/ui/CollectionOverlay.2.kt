package com.cymera.chatwidget.ui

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymera.chatwidget.domain.model.CollectionConfig
import com.cymera.chatwidget.domain.model.collectionFormFields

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
    // The form fields are rebuilt whenever the config, type or language changes, and are localized
    // here so every row and error uses the same translated list.
    val fields = remember(config, type, language) {
        collectionFormFields(config).map { collectionLocalizedField(it, language) }
    }
    // The answers, the banner message and the per-field errors are keyed on the field list, so
    // they start over when that list changes. The answers live in a state map so each edit
    // recomposes the rows.
    val values = remember(fields) { mutableStateMapOf<String, Any?>().apply { putAll(collectionOverlayInitialValues(fields)) } }
    val errorMessage = remember(fields) { mutableStateOf("") }
    // Stays empty until the first submit press. Email and phone errors show only the result of the
    // last validation, not live checks.
    val fieldErrors = remember(fields) { mutableStateOf(emptyMap<String, String>()) }
    val style = collectionOverlayStyleState()

    // A 40% black scrim covers the whole screen, and the 16dp padding keeps the card off the
    // screen edges.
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
            Surface(
                modifier = Modifier
                    .widthIn(max = style.formMaxWidthDp.dp)
                    .fillMaxWidth()
                    .shadow(elevation = 12.dp, shape = RoundedCornerShape(style.formRadiusDp.dp))
                    .border(1.dp, Color(style.formBorderColorArgb), RoundedCornerShape(style.formRadiusDp.dp)),
                shape = RoundedCornerShape(style.formRadiusDp.dp),
                color = Color.White
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    CollectionOverlayIntro(
                        type = type,
                        title = config.title,
                        description = config.description
                    )
                    // Only the field area scrolls, capped in height, so the intro and the submit
                    // button stay visible. The top padding leaves room for a floating label above
                    // the first field.
                    Box(
                        modifier = Modifier
                            .heightIn(max = style.formScrollMaxHeightDp.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(
                                start = style.formHorizontalPaddingDp.dp,
                                end = style.formHorizontalPaddingDp.dp,
                                top = style.floatingLabelTopPaddingDp.dp,
                                bottom = style.formVerticalPaddingDp.dp
                            )
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(style.fieldGapDp.dp)) {
                            // Loaded and pending map keys are derived from the current answer on
                            // every recomposition. A map retry does nothing unless a pending point
                            // exists for that question. When one does, it is added as the default
                            // and replaces the stored answer.
                            fields.forEach { field ->
                                FieldRow(
                                    field = field,
                                    value = values[field.key],
                                    loadedMapKeys = loadedCollectionDeliveryMapKeys(values[field.key]),
                                    pendingMapKeys = pendingCollectionDeliveryMapKeys(values[field.key]),
                                    onValueChange = { values[field.key] = it },
                                    onRetryMap = { questionId ->
                                        resolvePendingCollectionDeliveryMapPoint(
                                            answer = values[field.key],
                                            questionId = questionId
                                        )?.let { (_, pendingPoint) ->
                                            addCollectionDeliveryMapPoint(
                                                answer = values[field.key],
                                                questionId = questionId,
                                                point = pendingPoint,
                                                setAsDefault = true
                                            ).let { nextAnswer ->
                                                values[field.key] = nextAnswer.answer
                                            }
                                        }
                                    },
                                    emailError = if (field.key == "email") fieldErrors.value["email"] else null,
                                    phoneError = if (field.key == "phone") fieldErrors.value["phone"] else null,
                                    collectionDeliveryError = if (field.type == "delivery_address") {
                                        // The delivery address error is computed live from the
                                        // current answer, unlike the email and phone errors.
                                        collectionDeliveryAnswerError(field, values[field.key])
                                    } else {
                                        null
                                    }
                                )
                            }
                            // Set only by a submit press, and cleared by the next press once the
                            // delivery answers are valid.
                            if (errorMessage.value.isNotEmpty()) {
                                Text(
                                    text = errorMessage.value,
                                    color = Color.Red,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                    // The button is disabled while any delivery answer has an error. The disabled
                    // colours match the enabled ones, so its look does not change. Each press
                    // replaces the field errors and the message, and submits only when validation
                    // returns no errors.
                    Button(
                        enabled = collectionDeliveryAnswerError(fields, values) == null,
                        onClick = {
                            val validationErrors = validateCollectionOverlayFields(fields, values)
                            fieldErrors.value = validationErrors
                            errorMessage.value = collectionDeliveryAnswerError(fields, values).orEmpty()

                            if (validationErrors.isEmpty()) {
                                // The answers are copied with toMap, so later edits in the form do
                                // not change the map that was handed over.
                                onSubmit(values.toMap(), collectionOverlaySubmissionIdentity(fields, values))
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(0.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(style.submitButtonBackgroundColorArgb),
                            contentColor = Color(style.submitButtonTextColorArgb),
                            disabledContainerColor = Color(style.submitButtonBackgroundColorArgb),
                            disabledContentColor = Color(style.submitButtonTextColorArgb)
                        ),
                        contentPadding = PaddingValues(vertical = style.submitButtonVerticalPaddingDp.dp)
                    ) {
                        // The line height is one sp above the font size, so a 14sp label gets a
                        // 15sp line.
                        Text(
                            text = localizeChatText(style.submitButtonLabel, language),
                            fontSize = style.submitButtonFontSizeSp.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = style.fontFamily,
                            letterSpacing = 0.sp,
                            lineHeight = (style.submitButtonFontSizeSp + 1).sp
                        )
                    }
                }
            }
            // The close button appears only when a close handler is given. It sits below the card,
            // outside it, on the scrim.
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
