package com.cymera.chatwidget.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.cymera.chatwidget.CymeraCallback
import com.cymera.chatwidget.CymeraChat
import com.cymera.chatwidget.CymeraChatHost
import com.cymera.chatwidget.WidgetTest
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The chat page as the host shows it (CymeraChatHost), against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatPageTest : WidgetTest() {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val language = "zh-CN"
    // A 1 x 1 PNG.
    private val png = File.createTempFile("upload", ".png").apply {
        writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="))
    }

    // The send button is the one button of the input with an icon and no text.
    private val sendButton = SemanticsMatcher("send button") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty()
    }

    private fun openChat(vararg info: Pair<String, Any>) {
        pluginInfo(*info)
        start()
        compose.setContent { CymeraChatHost() }
        CymeraChat.openChat()
        compose.waitUntil(15_000) { state().isChatOpen && state().chatUserId.isNotEmpty() && runtime().hasSocketConnection }
    }

    private fun storedMessages(): List<JsonObject> = backend.messages(license, state().chatUserId).map { it.jsonObject }

    private fun JsonObject.msgType() = getValue("msg_type").jsonPrimitive.content

    private fun JsonObject.text() = getValue("content").jsonObject.getValue("msg").jsonPrimitive.content

    // The main looper runs between checks, so replies from the socket and HTTP threads come in.
    private fun waitFor(condition: () -> Boolean) = waitUntil { compose.waitForIdle(); condition() }

    // The upload button sits left of the editor on its row, with neither text nor role.
    private fun clickUploadButton() {
        val editor = compose.onNode(hasSetTextAction()).fetchSemanticsNode().boundsInRoot
        compose.onAllNodes(SemanticsMatcher("icon button") {
            it.config.contains(SemanticsActions.OnClick) && it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.boundsInRoot.right <= editor.left && it.boundsInRoot.center.y in editor.top..editor.bottom
        }).onFirst().performClick()
    }

    private fun agentTemplate(json: String) = backend.agentReply(license, state().chatUserId, json, msgType = "3")

    @Test
    fun typedTextIsSentFromTheInput() {
        openChat()
        compose.onNode(hasSetTextAction()).performTextInput("Where is my parcel?")
        compose.onNode(sendButton).performClick()
        waitFor { storedMessages().any { it.msgType() == "1" && it.text() == "Where is my parcel?" } }
        compose.onNodeWithText("Where is my parcel?").assertIsDisplayed()
        assertEquals("", compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }

    @Test
    fun operatorImageAndTemplateRenderAndTheImageOpensThePreview() {
        openChat()
        backend.agentReply(license, state().chatUserId, Uri.fromFile(png).toString(), msgType = "2")
        agentTemplate("""{"type":"default","payload":{"text":"Choose a size","buttons":[{"text":"Large","payload":"L","type":"postback"}]}}""")
        waitFor { compose.onAllNodesWithText("Large").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Choose a size").assertIsDisplayed()
        compose.onNodeWithContentDescription(chatText(language, "msgType.2")).performClick()
        compose.onNodeWithContentDescription(chatText(language, "btn.close")).performClick()
        compose.onNodeWithText("Large").performClick()
        waitFor { storedMessages().any { it.msgType() == "5" && it.text().contains("\"postback\":\"L\"") } }
        // A document without file_name is named by its URL, kept as it is where it does not decode.
        val document = """{"file_type":"document","file_url":"${backend.baseUrl}/oss/100%.pdf","file_name":null}"""
        backend.agentReply(license, state().chatUserId, document, msgType = "40")
        waitFor { compose.onAllNodesWithText("100%.pdf").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("100%.pdf").assertIsDisplayed()
    }

    @Test
    fun likeAndRatingReachTheStandIn() {
        openChat()
        agentTemplate("""{"type":"default","payload":{"text":"Was this helpful?","likes":{"like":"LIKE","unlike":"UNLIKE"}}}""")
        agentTemplate("""{"type":"invite_evalution","payload":{"text":"Rate us","session_id":"s1","flow_id":"f1","step_log_id":"l1","invite_evaluation_id":"e1","invite_evaluation_order_id":"o1"}}""")
        waitFor { compose.onAllNodesWithText("Rate us").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("👍").performClick()
        compose.onAllNodesWithText("☆")[3].performClick()
        waitFor { serverEvents().map { it.first }.containsAll(listOf("like", "evalution")) }
        compose.onNodeWithText(chatText(language, "tips.evalutionSuccess")).assertIsDisplayed()
    }

    @Test
    fun uploadStoresTheFileAndSendsTheFileMessage() {
        openChat()
        clickUploadButton()
        compose.onNodeWithText(chatUploadActionLabel(ChatUploadAction.Image, language)).performClick()
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor { storedMessages().any { it.msgType() == "2" } }
        val url = storedMessages().first { it.msgType() == "2" }.text()
        assertArrayEquals(png.readBytes(), backend.uploadedFile(url))
    }

    @Test
    fun hiddenUploadTypesAreNotOffered() {
        openChat()
        CymeraChat.hideUpload(setOf("video"))
        clickUploadButton()
        compose.onNodeWithText(chatUploadActionLabel(ChatUploadAction.Image, language)).assertIsDisplayed()
        compose.onNodeWithText(chatUploadActionLabel(ChatUploadAction.Video, language)).assertDoesNotExist()
    }

    @Test
    fun collectionFormRefusesEmptyAndBadFieldsThenSends() {
        val fields = """[{"id":"name","name":"Name","field_type":"0","required":"1","key":"name"},
            {"id":"email","name":"Email","field_type":"0","required":"1","key":"email"}]"""
        openChat("collect_information" to Json.parseToJsonElement(
            """{"collect_switch":1,"collect_required":1,"field_options":$fields}""",
        ).jsonObject)
        CymeraChat.push("onCollectionInfo", object : CymeraCallback {
            override fun onEvent(payload: Map<String, Any>) {
                callbacks += "onCollectionInfo" to payload
            }
        })
        CymeraChat.showCollection(true)
        val submit = chatText(language, "btn.send")
        compose.onAllNodesWithText(submit).onLast().performClick()
        compose.onNodeWithText(chatText(language, "msg.requiredName")).assertIsDisplayed()
        val inputs = compose.onAllNodes(hasSetTextAction())
        inputs[1].performTextInput("Ann")
        inputs[2].performTextInput("not-an-email")
        compose.onAllNodesWithText(submit).onLast().performClick()
        compose.onNodeWithText(chatText(language, "msg.emailFormat")).assertIsDisplayed()
        inputs[2].performTextInput("@x.com")
        compose.onAllNodesWithText(submit).onLast().performClick()
        waitFor { storedMessages().any { it.msgType() == "19" && it.text().contains("Ann") } }
        assertEquals("Ann", events("onCollectionInfo").single()["name"])
    }

    @Test
    fun bulletinBoardShowsItsModalAndIsDismissed() {
        openChat("bulletin_board" to Json.parseToJsonElement(
            """{"enabled":1,"content":"Closed on Sunday","link":"","board_mode":"1"}""",
        ).jsonObject)
        compose.onNodeWithText("Closed on Sunday").performClick()
        compose.onNodeWithText(chatText(language, "title.bulletin")).assertIsDisplayed()
        androidx.test.espresso.Espresso.pressBack()
        compose.onAllNodesWithText("Closed on Sunday").onFirst().onChildren().filter(
            SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick),
        ).onFirst().performClick()
        compose.onNodeWithText("Closed on Sunday").assertDoesNotExist()
    }

    // Native graphics, as the host's pictures use: the legacy ImageDecoder has no decoder for a file.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pastePreviewSendsOrCancels() {
        openChat()
        val file = File.createTempFile("invoice", ".txt").apply { writeText("invoice 42") }
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        val paste = { compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.PasteText) }
        // A pasted image is previewed (its URI decoded), then cancelled.
        clipboard.setPrimaryClip(ClipData(ClipDescription("image", arrayOf("image/png")), ClipData.Item(Uri.fromFile(png))))
        paste()
        assertEquals("2", state().pastePreview?.msgType)
        compose.onNodeWithText(chatText(language, "btn.send")).assertIsDisplayed()
        compose.onNodeWithText(chatText(language, "btn.cancel")).performClick()
        assertEquals(null, state().pastePreview)
        clipboard.setPrimaryClip(ClipData.newUri(compose.activity.contentResolver, "invoice", Uri.fromFile(file)))
        paste()
        compose.onNodeWithText(file.name).assertIsDisplayed()
        compose.onNodeWithText(chatText(language, "btn.send")).performClick()
        waitFor { storedMessages().any { it.msgType() == "4" } }
        assertArrayEquals(file.readBytes(), backend.uploadedFile(storedMessages().first { it.msgType() == "4" }.text()))
        // Plain text still pastes into the input.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "order 7"))
        paste()
        assertEquals("order 7", compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }
}
