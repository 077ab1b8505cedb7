/*
 * Watches confirmed visitor text messages for the current identity and reports a batch judged
 * Chinese rather than Japanese, stopping once a report succeeds. recordConfirmedMessage filters
 * and de-duplicates messages into a pending list, removeMessage drops withdrawn ones, and
 * processPendingMessages takes them three at a time, scoring each batch with
 * countChineseMessageText and isChineseMessageReportBatch and joining it with
 * buildChineseMessageSusp. The report runs in a coroutine on the network dispatcher, and the
 * identity is held in flight until it finishes. Both public methods first call
 * synchronizeIdentity, which wipes pending messages, observation states and the order counter
 * whenever the supplied identity changes.
 */
package com.cymera.chatwidget.core

import com.cymera.chatwidget.domain.model.MessageItem
import java.util.Locale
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
    /**
     * Arrival counter that breaks ties between messages with equal createdTime; restarts at 0 on
     * every identity change.
     */
    private var order = 0
    private var currentIdentity = getIdentity()
    /**
     * Starts stopped only when reporting is enabled and this userInfoKey was already reported.
     */
    private var stopped = isEnabled() && hasReported(currentIdentity.userInfoKey)
    private var pendingMessages: MutableList<PendingChineseMessage> = mutableListOf()
    /**
     * Keyed by the strings from messageIdentityKeys, so a message is recognised by either its
     * server id or its client id.
     */
    private var observationStates: MutableMap<String, ChineseMessageObservationState> =
        mutableMapOf()
    /**
     * Checked against the current identity only and never cleared by synchronizeIdentity, so a
     * report still running for a previous identity does not hold up a new one.
     */
    private val inFlightIdentities: MutableSet<ChineseMessageReportIdentity> =
        mutableSetOf()

    /**
     * Queues a server-confirmed message if it passes every filter, then tries to report. If the
     * identity changed since the caller captured expectedIdentity, the call is ignored instead of
     * mixing messages across identities.
     */
    fun recordConfirmedMessage(
        message: MessageItem,
        expectedIdentity: ChineseMessageReportIdentity
    ) {
        val identity = synchronizeIdentity()
        if (identity != expectedIdentity || !isEnabled()) {
            return
        }
        // An already-reported user stops collection and discards whatever is pending.
        if (stopped || hasReported(identity.userInfoKey)) {
            stopCurrentIdentity()
            return
        }
        // Only the current chat user's own visitor text messages count; withdrawn messages and ids
        // starting with temp_, retry_ or fail_ are ignored.
        if (
            message.chat_user_id != identity.chatUserId ||
            message.send_type != VISITOR_SEND_TYPE ||
            message.msg_type != TEXT_MESSAGE_TYPE ||
            message.is_withdraw == WITHDRAWN_VALUE ||
            INVALID_MESSAGE_ID_PREFIXES.any { prefix -> message.id.startsWith(prefix) }
        ) {
            return
        }
        // Skip messages whose identity keys already reached a terminal observation state.
        val identityKeys = messageIdentityKeys(message)
        // Both enum values are terminal, so a message already seen under either id, or withdrawn,
        // is never queued again.
        if (
            identityKeys.any { key ->
                TERMINAL_OBSERVATION_STATES.contains(observationStates[key])
            }
        ) {
            return
        }
        // Blank text becomes empty; non-blank text is kept untrimmed.
        val text = message.message.takeIf { it.trim().isNotEmpty() }.orEmpty()
        // Needs at least one effective letter once URLs are removed, so messages of only links,
        // digits or punctuation are dropped.
        if (text.isEmpty() || countChineseMessageText(text).effectiveCount == 0) {
            return
        }
        // Marking both keys before queueing makes a later copy of the message, under either id,
        // stop at the check above.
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

    /**
     * Removes pending entries for any chat user, but writes the Withdrawn mark, which blocks a
     * later confirmation with the same server id, only for the current chat user.
     */
    fun removeMessage(chatUserId: String, serverMessageId: String) {
        val identity = synchronizeIdentity()
        if (chatUserId == identity.chatUserId) {
            observationStates[
                serverIdentityKey(chatUserId = chatUserId, serverMessageId = serverMessageId)
            ] = ChineseMessageObservationState.Withdrawn
        }
        pendingMessages.removeAll { message ->
            message.chatUserId == chatUserId &&
                message.serverMessageId == serverMessageId
        }
    }

    /**
     * Starts at most one report per call: it discards batches of the three oldest messages until
     * one passes the language check, launches its report and returns. Example: with seven pending,
     * the first batch fails and the second passes, so six are removed, one report starts and one
     * message waits.
     */
    private fun processPendingMessages() {
        val identity = synchronizeIdentity()
        // When reporting is off, queued messages are discarded rather than kept.
        if (!isEnabled()) {
            pendingMessages.clear()
            return
        }
        if (stopped || hasReported(identity.userInfoKey)) {
            stopCurrentIdentity()
            return
        }
        // One report per identity at a time; the completing coroutine calls back in here if the
        // identity is unchanged.
        if (inFlightIdentities.contains(identity)) {
            return
        }

        // The batch leaves the list before it is judged, so a batch that fails the check or the
        // report is not retried.
        while (pendingMessages.size >= MESSAGE_BATCH_SIZE) {
            val batch = pendingMessages.take(MESSAGE_BATCH_SIZE)
            repeat(MESSAGE_BATCH_SIZE) {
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
            // An empty joined string is skipped like a failed check.
            if (susp.isEmpty()) {
                continue
            }
            // Re-checked right before launching; a reported identity stops here and its pending
            // messages are cleared.
            if (hasReported(identity.userInfoKey)) {
                stopCurrentIdentity()
                return
            }

            // The identity stays in flight until its report completes.
            val reportingIdentity = identity
            inFlightIdentities.add(reportingIdentity)
            // Only report runs on networkDispatcher; the bookkeeping after it runs in the scope's
            // own context.
            scope.launch {
                // Any other Exception counts as failure: nothing is marked and the removed batch
                // is not requeued.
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
                // Read again because the identity may have changed while the report was suspended.
                val currentIdentityAtCompletion = getIdentity()
                val stillSelected = currentIdentityAtCompletion == reportingIdentity
                // Example: after a switch to an identity with a different userInfoKey, the old key
                // is still marked; if the identity changed but its userInfoKey stayed the same,
                // nothing is marked.
                if (!failed) {
                    // Mark as reported if the user info key changed or the identity is still selected.
                    if (
                        currentIdentityAtCompletion.userInfoKey != reportingIdentity.userInfoKey ||
                        stillSelected
                    ) {
                        markReported(reportingIdentity)
                    }
                    // Stopping clears pending messages, so the follow-up processPendingMessages
                    // call sends nothing more.
                    if (stillSelected) {
                        currentIdentity = currentIdentityAtCompletion
                        stopCurrentIdentity()
                    }
                }
                // Released before resuming, otherwise the in-flight check would block the
                // follow-up call.
                inFlightIdentities.remove(reportingIdentity)
                // Continue with pending messages only if the reported identity is still current.
                if (getIdentity() == reportingIdentity) {
                    processPendingMessages()
                }
            }
            return
        }
    }

    /**
     * Runs before any message is judged, so no state from a previous identity leaks in; stopped is
     * recomputed for the new identity.
     */
    private fun synchronizeIdentity(): ChineseMessageReportIdentity {
        val identity = getIdentity()
        if (identity != currentIdentity) {
            currentIdentity = identity
            // Reset the per-identity state when the identity changes.
            pendingMessages.clear()
            observationStates.clear()
            order = 0
            stopped = isEnabled() && hasReported(currentIdentity.userInfoKey)
        }
        return currentIdentity
    }

    /**
     * The stop flag is sticky: only synchronizeIdentity, on an identity change, can clear it.
     */
    private fun stopCurrentIdentity() {
        stopped = true
        pendingMessages.clear()
    }

    /**
     * The :s: marker keeps server-id keys apart from the :c: client-id keys built below for the
     * same chat user.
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

/** How far a message got: confirmed by the server, or withdrawn. */
internal enum class ChineseMessageObservationState { Confirmed, Withdrawn }

/**
 * Matches http or https links, with any letter case in the scheme, up to whitespace, angle
 * brackets, quotes or the listed full-width punctuation, and also bare host names ending in two or
 * more letters or dotted four-number addresses, each with optional port and path.
 */
private val URL_REGEXP =
    "[Hh][Tt][Tt][Pp][Ss]?://[^\\u0009-\\u000D\\u0020\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF<>\"'，。！？、；：]+|(?:(?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,}|(?:\\d{1,3}\\.){3}\\d{1,3})(?::\\d{1,5})?(?:[/?#][A-Za-z0-9\\-._~%!$&'()*+,;=:@/?#]*)?"
        .toRegex()
/**
 * Also added to UNCASED_LETTER_RANGES, so these code points count as effective letters as well as
 * hiragana.
 */
private val HIRAGANA_RANGES = listOf((0x3041..0x3096), (0x309D..0x309F))
/**
 * Every range here is also in UNCASED_LETTER_RANGES, so katakana count as effective letters too.
 */
private val KATAKANA_RANGES = listOf(
    (0x30A1..0x30FA),
    (0x30FD..0x30FF),
    (0x31F0..0x31FF),
    (0xFF66..0xFF9D),
)
/**
 * Never counted as letters; each only sets a tendency flag when a neighbouring code point is kana
 * or katakana.
 */
private val JAPANESE_TENDENCY_SYMBOLS = setOf(0x3099, 0x309A, 0x309B, 0x309C, 0x30FB, 0x30FC, 0xFF65, 0xFF9E, 0xFF9F)

// Letters of scripts without case, still counted as effective letters.
private val UNCASED_LETTER_RANGES = buildList {
    add(0x05D0..0x05EA)
    add(0x05EF..0x05F2)
    add(0x0620..0x063F)
    add(0x0641..0x064A)
    add(0x066E..0x066F)
    add(0x0671..0x06D3)
    add(0x06D5..0x06D5)
    add(0x06E5..0x06E6)
    add(0x06EE..0x06EF)
    add(0x06FA..0x06FC)
    add(0x06FF..0x06FF)
    add(0x0750..0x077F)
    add(0x0870..0x0887)
    add(0x0889..0x088F)
    add(0x08A0..0x08C9)
    add(0x0904..0x0939)
    add(0x0950..0x0950)
    add(0x0958..0x0961)
    add(0x0971..0x0980)
    add(0x0985..0x098C)
    add(0x098F..0x0990)
    add(0x0993..0x09A8)
    add(0x09AA..0x09B0)
    add(0x09B2..0x09B2)
    add(0x09B6..0x09B9)
    add(0x09CE..0x09CE)
    add(0x09DC..0x09DD)
    add(0x09DF..0x09E1)
    add(0x0E01..0x0E30)
    add(0x0E32..0x0E33)
    add(0x0E40..0x0E46)
    add(0x1000..0x102A)
    add(0x103F..0x103F)
    add(0x1050..0x1055)
    add(0x105A..0x105D)
    add(0x1061..0x1061)
    add(0x1065..0x1066)
    add(0x106E..0x1070)
    add(0x1075..0x1081)
    add(0x108E..0x108E)
    add(0x1100..0x11FF)
    add(0x1820..0x1878)
    add(0x1880..0x1884)
    add(0x1887..0x18A8)
    add(0x18AA..0x18AA)
    addAll(HIRAGANA_RANGES)
    add(0x30A1..0x30FA)
    add(0x30FD..0x30FF)
    add(0x3131..0x318E)
    add(0xA960..0xA97F)
    add(0xA9E0..0xA9E4)
    add(0xA9E7..0xA9EF)
    add(0xAA60..0xAA6F)
    add(0xAC00..0xD7A3)
    add(0xD7B0..0xD7FF)
    add(0x31F0..0x31FF)
    add(0xFF66..0xFF9D)
}

internal val TERMINAL_OBSERVATION_STATES = setOf(
    ChineseMessageObservationState.Confirmed,
    ChineseMessageObservationState.Withdrawn,
)

internal val INVALID_MESSAGE_ID_PREFIXES = listOf("temp_", "retry_", "fail_")

/**
 * Sorts by createdTime, then by arrival order, joins with commas and keeps at most 1,000 code
 * points. Example: (time 5, order 2, "b"), (5, 1, "a"), (3, 0, "c") gives "c,a,b".
 */
fun buildChineseMessageSusp(
    messages: List<ChineseMessageSuspMessage>,
): String = messages
    .sortedWith(compareBy<ChineseMessageSuspMessage> { it.createdTime }.thenBy { it.order })
    .joinToString(",") { it.text }
    .takeUnicodeCodePoints(SUSP_MAX_CODE_POINTS)

/**
 * URLs are replaced by a space and the text is scanned by code point, so a supplementary Han
 * character counts once. Han, hiragana and katakana letters are all effective letters, so their
 * counts are parts of effectiveCount.
 */
internal fun countChineseMessageText(text: String): ChineseMessageTextCount {
    val codePoints = URL_REGEXP
        .replace(text, " ")
        .unicodeCodePoints()
    var effectiveCount = 0
    var hanCount = 0
    var hiraganaCount = 0
    var katakanaCount = 0
    var hasKanaTendencySequence = false
    var hasKatakanaTendencySequence = false
    codePoints.forEachIndexed { index, codePoint ->
        if (codePoint in JAPANESE_TENDENCY_SYMBOLS) {
            hasKanaTendencySequence = hasKanaTendencySequence ||
                codePoints.hasAdjacentCodePoint(index, ::isKanaCodePoint)
            hasKatakanaTendencySequence = hasKatakanaTendencySequence ||
                codePoints.hasAdjacentCodePoint(index, ::isKatakanaCodePoint)
            return@forEachIndexed
        }
        // Digits, punctuation and spaces, including those left by removed URLs, stop here.
        if (!isEffectiveLetter(codePoint)) {
            return@forEachIndexed
        }
        effectiveCount += 1
        if (codePoint.isHanCodePoint()) {
            hanCount += 1
        }
        if (isHiraganaCodePoint(codePoint)) {
            hiraganaCount += 1
        }
        if (isKatakanaCodePoint(codePoint)) {
            katakanaCount += 1
        }
    }
    return ChineseMessageTextCount(
        effectiveCount = effectiveCount,
        hanCount = hanCount,
        hasKanaTendencySequence = hasKanaTendencySequence,
        hasKatakanaTendencySequence = hasKatakanaTendencySequence,
        hiraganaCount = hiraganaCount,
        katakanaCount = katakanaCount,
    )
}

/**
 * Judges the texts joined with newlines, so every ratio is taken over the whole batch.
 */
fun isChineseMessageReportBatch(
    texts: List<String>,
    browserLanguage: String,
): Boolean {
    // Example: " zh-Hant_TW " gives "zh"; "JA-jp" gives "ja", which rejects the batch at once.
    val primaryLanguage = browserLanguage
        .trim()
        .lowercase(Locale.ROOT)
        .split('-', '_')
        .firstOrNull()
        .orEmpty()
    if (primaryLanguage == JAPANESE_BROWSER_LANGUAGE) {
        return false
    }
    val count = countChineseMessageText(texts.joinToString("\n"))
    // More than 70% of effective letters must be Han, with no hiragana and at most one katakana;
    // toLong keeps the products from overflowing. Example: 8 Han of 10 gives 80 > 70 and passes; 7
    // of 10 gives 70 > 70 and fails.
    val hasHanDominantScript = count.effectiveCount != 0 &&
        count.hanCount.toLong() * 10 > count.effectiveCount.toLong() * 7 &&
        count.hiraganaCount <= 0 &&
        count.katakanaCount < 2
    val totalKana = count.hiraganaCount + count.katakanaCount
    val totalJapanese = count.hanCount + totalKana
    // Example: 2 hiragana with 30 Han give a total of 32; 20 >= 32 fails but 40 >= 32 holds, so it
    // counts as evidence.
    val hasHiraganaEvidence = (
        count.hiraganaCount >= 1 && count.hiraganaCount * 10 >= totalJapanese
            ) || (
        count.hiraganaCount >= 2 && count.hiraganaCount * 20 >= totalJapanese
            )
    // At least four katakana, making up 30% or more of Han plus kana, and a tendency symbol beside
    // a katakana.
    val hasKatakanaTextEvidence =
        count.katakanaCount >= 4 &&
            count.katakanaCount * 10 >= totalJapanese * 3 &&
            count.hasKatakanaTendencySequence
    val hasJapaneseEvidence = hasHiraganaEvidence || hasKatakanaTextEvidence
    // True when there is no hiragana, katakana are fewer than two or under 10% of Han plus kana,
    // and no tendency symbol sits beside kana.
    val lacksKanaEvidence = count.hiraganaCount <= 0 &&
        (
            count.katakanaCount < 2 ||
                count.katakanaCount * 10 < totalJapanese
            ) &&
        !count.hasKanaTendencySequence
    return hasHanDominantScript &&
        !hasJapaneseEvidence &&
        (
            primaryLanguage != JAPANESE_BROWSER_LANGUAGE ||
                lacksKanaEvidence
            )
}

/**
 * Checks only index - 1 and index + 1 within bounds, so the first and last code points have one
 * neighbour.
 */
private fun List<Int>.hasAdjacentCodePoint(
    index: Int,
    predicate: (Int) -> Boolean,
): Boolean = (index > 0 && predicate(this[index - 1])) ||
    (index + 1 < size && predicate(this[index + 1]))

/**
 * Differing uppercase and lowercase forms mark a cased letter; Character.toChars builds the
 * surrogate pair needed above 0xFFFF.
 */
private fun isEffectiveLetter(codePoint: Int): Boolean {
    val value = String(Character.toChars(codePoint))
    return codePoint.isHanCodePoint() ||
        value.uppercase() != value.lowercase() ||
        UNCASED_LETTER_RANGES.any { codePoint in it }
}

private fun Int.isHanCodePoint(): Boolean =
    this in 0x3400..0x4DBF ||
        this in 0x4E00..0x9FFF ||
        this in 0xF900..0xFAFF ||
        this in 0x20000..0x2EE5F ||
        this in 0x2F800..0x2FA1F ||
        this in 0x30000..0x323AF

private fun isHiraganaCodePoint(codePoint: Int): Boolean =
    HIRAGANA_RANGES.any { codePoint in it }

internal fun isKanaCodePoint(codePoint: Int): Boolean =
    isHiraganaCodePoint(codePoint) || isKatakanaCodePoint(codePoint)

internal fun isKatakanaCodePoint(codePoint: Int): Boolean =
    KATAKANA_RANGES.any { codePoint in it }

/**
 * Counts code points, not chars, so a surrogate pair is never split. Example: maximum 1 on a
 * string starting with a supplementary character keeps both of its chars.
 */
private fun String.takeUnicodeCodePoints(
    maximum: Int,
): String {
    val result = StringBuilder()
    var index = 0
    var count = 0
    while (index < length && count < maximum) {
        val codePoint = codePointAt(index)
        result.appendCodePoint(codePoint)
        index += Character.charCount(codePoint)
        count += 1
    }
    return result.toString()
}

/**
 * An unpaired surrogate comes back from codePointAt as itself and advances one char.
 */
private fun String.unicodeCodePoints(): List<Int> = buildList {
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
        add(codePoint)
        index += Character.charCount(codePoint)
    }
}

private const val SUSP_MAX_CODE_POINTS = 1_000
private const val JAPANESE_BROWSER_LANGUAGE = "ja"
private const val MESSAGE_BATCH_SIZE = 3
private const val TEXT_MESSAGE_TYPE = "1"
private const val VISITOR_SEND_TYPE = "1"
private const val WITHDRAWN_VALUE = "1"
