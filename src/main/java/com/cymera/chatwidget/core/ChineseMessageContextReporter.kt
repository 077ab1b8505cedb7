package com.cymera.chatwidget.core

import com.cymera.chatwidget.domain.model.MessageItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChineseMessageContextReporter(
    private val scope: CoroutineScope,
    private val networkDispatcher: CoroutineDispatcher,
    private val getBrowserLanguage: () -> String,
    private val getIdentity: () -> ChineseMessageReportIdentity,
    private val isEnabled: () -> Boolean,
    private val hasReported: (String) -> Boolean,
    private val markReported: (ChineseMessageReportIdentity) -> Unit,
    private val report: suspend (ChineseMessageReportIdentity, String) -> Unit
) {
    private var order = 0
    private var currentIdentity = getIdentity()
    /**
     * The reporter starts stopped only when reporting is enabled and this user info key was
     * already reported.
     */
    private var stopped = isEnabled() && hasReported(currentIdentity.userInfoKey)
    private var pendingMessages: MutableList<PendingChineseMessage> = mutableListOf()
    private var observationStates: MutableMap<String, ChineseMessageObservationState> =
        mutableMapOf()
    private val inFlightIdentities: MutableSet<ChineseMessageReportIdentity> =
        mutableSetOf()

    fun recordConfirmedMessage(
        message: MessageItem,
        expectedIdentity: ChineseMessageReportIdentity
    ) {
        val identity = synchronizeIdentity()
        // Messages checked against an older identity are ignored.
        if (identity != expectedIdentity || !isEnabled()) {
            return
        }
        if (stopped || hasReported(identity.userInfoKey)) {
            stopCurrentIdentity()
            return
        }
        if (
            message.chat_user_id != identity.chatUserId ||
            message.send_type != "1" ||
            message.msg_type != "1" ||
            message.is_withdraw == "1" ||
            INVALID_MESSAGE_ID_PREFIXES.any { prefix -> message.id.startsWith(prefix) }
        ) {
            return
        }
        // Skip messages whose identity keys already reached a terminal observation state.
        val identityKeys = messageIdentityKeys(message)
        if (
            identityKeys.any { key ->
                TERMINAL_OBSERVATION_STATES.contains(observationStates[key])
            }
        ) {
            return
        }
        // Text that is only whitespace becomes empty and is dropped.
        val text = message.message.takeIf { it.trim().isNotEmpty() }.orEmpty()
        if (text.isEmpty() || countChineseMessageText(text).effectiveCount == 0) {
            return
        }
        // Confirmed marks both keys, so the same message is not queued twice through either id.
        identityKeys.forEach { key ->
            observationStates[key] = ChineseMessageObservationState.Confirmed
        }
        pendingMessages.add(
            PendingChineseMessage(
                chatUserId = message.chat_user_id,
                serverMessageId = message.id,
                createdTime = message.created_time,
                order = order++,
                text = text
            )
        )
        processPendingMessages()
    }

    fun removeMessage(chatUserId: String, serverMessageId: String) {
        val identity = synchronizeIdentity()
        if (chatUserId == identity.chatUserId) {
            // Observation state is kept only for the current chat user. Pending entries are
            // removed for any chat user.
            observationStates[
                serverIdentityKey(chatUserId = chatUserId, serverMessageId = serverMessageId)
            ] = ChineseMessageObservationState.Withdrawn
        }
        pendingMessages.removeAll { message ->
            message.chatUserId == chatUserId &&
                message.serverMessageId == serverMessageId
        }
    }

    private fun processPendingMessages() {
        val identity = synchronizeIdentity()
        if (!isEnabled()) {
            pendingMessages.clear()
            return
        }
        if (stopped || hasReported(identity.userInfoKey)) {
            stopCurrentIdentity()
            return
        }
        // Only one report per identity runs at a time. Its completion calls this method again.
        if (inFlightIdentities.contains(identity)) {
            return
        }

        // Messages are consumed in arrival order, in batches of exactly three; fewer than three
        // stay queued. A batch that fails a check is dropped and not retried. With seven pending,
        // one batch is taken and a report is launched, leaving four.
        while (pendingMessages.size >= 3) {
            val batch = pendingMessages.take(3)
            repeat(3) {
                pendingMessages.removeAt(0)
            }
            if (
                !isChineseMessageReportBatch(
                    texts = batch.map(PendingChineseMessage::text),
                    browserLanguage = getBrowserLanguage()
                )
            ) {
                continue
            }

            val susp = buildChineseMessageSusp(
                batch.map { message ->
                    ChineseMessageSuspMessage(
                        createdTime = message.createdTime,
                        order = message.order,
                        text = message.text
                    )
                }
            )
            if (susp.isEmpty()) {
                continue
            }
            // Checked again right before launching, since a batch may have been dropped in the
            // loop.
            if (hasReported(identity.userInfoKey)) {
                stopCurrentIdentity()
                return
            }

            // The identity stays in flight until its report completes.
            val reportingIdentity = identity.copy()
            inFlightIdentities.add(reportingIdentity)
            scope.launch {
                val failed = try {
                    withContext(networkDispatcher) {
                        report(reportingIdentity, susp)
                    }
                    false
                } catch (caught: CancellationException) {
                    // Cancellation is propagated, not treated as a failed report.
                    throw caught
                } catch (caught: Exception) {
                    true
                }
                val currentIdentityAtCompletion = getIdentity()
                val stillSelected = currentIdentityAtCompletion == reportingIdentity
                // A failed report leaves the identity unmarked and not stopped, so a later batch
                // can report again.
                if (!failed) {
                    // Mark as reported if the user info key changed or the identity is still selected.
                    if (
                        currentIdentityAtCompletion.userInfoKey != reportingIdentity.userInfoKey ||
                        stillSelected
                    ) {
                        markReported(reportingIdentity)
                    }
                    if (stillSelected) {
                        // The current identity is adopted first, so the stop applies to it.
                        currentIdentity = currentIdentityAtCompletion
                        stopCurrentIdentity()
                    }
                }
                inFlightIdentities.remove(reportingIdentity)
                // Continue with pending messages only if the reported identity is still current.
                if (getIdentity() == reportingIdentity) {
                    processPendingMessages()
                }
            }
            // At most one report is launched per pass. The rest of the queue is processed again
            // when the report completes.
            return
        }
    }

    private fun synchronizeIdentity(): ChineseMessageReportIdentity {
        val identity = getIdentity()
        if (identity != currentIdentity) {
            currentIdentity = identity
            // Reset the per-identity state when the identity changes.
            pendingMessages.clear()
            observationStates.clear()
            // Order numbering restarts for each identity.
            order = 0
            stopped = isEnabled() && hasReported(currentIdentity.userInfoKey)
        }
        return currentIdentity
    }

    private fun stopCurrentIdentity() {
        stopped = true
        pendingMessages.clear()
    }

    /**
     * The ":s:" and ":c:" infixes keep server and client ids from colliding. User "u1" with id
     * "42" gives "u1:s:42".
     */
    private fun serverIdentityKey(chatUserId: String, serverMessageId: String): String {
        return "$chatUserId:s:$serverMessageId"
    }

    // Keys for the server message id and, when present, the client message id.
    private fun messageIdentityKeys(message: MessageItem): List<String> {
        return buildList {
            add(serverIdentityKey(message.chat_user_id, message.id))
            if (message.c_m_id.isNotEmpty()) {
                add("${message.chat_user_id}:c:${message.c_m_id}")
            }
        }
    }
}
