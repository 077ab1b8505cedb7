/*
 * Draws a centered footer row with an optional account link, a divider and a brand link, all
 * driven by the state that bottomBarState returns; nothing is drawn when that state is not
 * visible. Both public entry points lead into one private composable, and the plain one passes
 * empty report context. Tapping the account link sets a remembered flag that shows a dialog built
 * from bottomBarAccountState. Closing the dialog, by its button or by dismissing it, clears that
 * flag.
 */
package com.cymera.chatwidget.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.cymera.chatwidget.api.CymeraSetting
import com.cymera.chatwidget.domain.model.WidgetInfo

/**
 * One gray is shared by the account label, the divider and the brand label so the footer reads as
 * a single line.
 */
private val BottomBarTextColor = Color(0xFF7A8A9A)

@Composable
fun BottomBar(
    widgetInfo: WidgetInfo,
    setting: CymeraSetting,
    modifier: Modifier = Modifier,
) {
    // Empty strings stand for "no report context" and reach bottomBarAccountState unchanged.
    BottomBarContent(widgetInfo, setting, "", "", "", modifier)
}

@Composable
fun BottomBarWithReportContext(
    widgetInfo: WidgetInfo,
    setting: CymeraSetting,
    pluginId: String = "",
    chatUserId: String = "",
    sourceUrl: String = "",
    modifier: Modifier = Modifier,
) {
    BottomBarContent(widgetInfo, setting, pluginId, chatUserId, sourceUrl, modifier)
}

@Composable
private fun BottomBarContent(
    widgetInfo: WidgetInfo,
    setting: CymeraSetting,
    pluginId: String,
    chatUserId: String,
    sourceUrl: String,
    modifier: Modifier,
) {
    val state = bottomBarState(widgetInfo, setting)
    // This return comes before remember runs, so while the bar is hidden the dialog flag is not
    // kept; when the bar shows again the flag starts as false.
    if (!state.visible) return
    val language = LocalChatLanguage.current
    val uriHandler = LocalUriHandler.current
    // Because this uses remember and not rememberSaveable, an open dialog does not survive a
    // configuration change.
    var showAccount by remember { mutableStateOf(false) }

    Row(
        modifier = modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state.showAccountEntry) {
            TextButton(onClick = { showAccount = true }) {
                Text(text = chatText(language, "verifyLangInfo.aboutAccount"), color = BottomBarTextColor)
            }
        }
        // The divider depends only on its own state flag, so it can appear even when one of its
        // neighbours is hidden.
        if (state.showDivider) {
            Text(text = "|", color = BottomBarTextColor)
        }
        if (state.showBrandEntry) {
            TextButton(
                onClick = {
                    if (bottomBarBrandShouldOpen(state.brandUrl)) {
                        uriHandler.openUri(state.brandUrl)
                    }
                },
            ) {
                Text(text = state.brandText, color = BottomBarTextColor)
            }
        }
    }

    if (showAccount) {
        // The account state is built only while the dialog is open, and it is rebuilt on each
        // recomposition with the current language and widget host.
        val accountState = bottomBarAccountState(
            widgetInfo = widgetInfo,
            language = language,
            pluginId = pluginId,
            chatUserId = chatUserId,
            sourceUrl = sourceUrl,
            widgetHost = setting.widgetHost,
        )
        BottomBarAccountDialog(
            account = accountState,
            onDismiss = { showAccount = false },
        )
    }
}

@Composable
private fun BottomBarAccountDialog(
    account: BottomBarAccountState,
    onDismiss: () -> Unit,
) {
    val language = LocalChatLanguage.current
    val uriHandler = LocalUriHandler.current
    // A tap outside the dialog and the close button both call onDismiss, which clears showAccount
    // in the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(chatText(language, "btn.close"))
            }
        },
        title = { Text(chatText(language, "verifyLangInfo.aboutAccount")) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (account.showIpInfo) {
                    Text(
                        text = "${chatText(language, "verifyLangInfo.verifyType")}：${account.verifyTypeText}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "IP：${account.ipAddress}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // The risk tips are shown whether or not showIpInfo is set.
                Text(
                    text = account.riskTips,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (account.showReportEntry) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = chatText(language, "verifyLangInfo.report"),
                        modifier = Modifier.clickable { uriHandler.openUri(account.reportUrl) },
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        },
    )
}
