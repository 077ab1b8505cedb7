package com.cymera.chatwidget.core

import java.util.Locale

/**
 * Scheme URLs stop at whitespace, quotes, angle brackets or full-width punctuation. Bare hosts
 * need a 2+ letter TLD or a dotted IPv4 address.
 */
private val URL_REGEXP =
    "[Hh][Tt][Tt][Pp][Ss]?://[^\\u0009-\\u000D\\u0020\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF<>\"'，。！？、；：]+|(?:(?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,}|(?:\\d{1,3}\\.){3}\\d{1,3})(?::\\d{1,5})?(?:[/?#][A-Za-z0-9\\-._~%!$&'()*+,;=:@/?#]*)?"
        .toRegex()
private val HIRAGANA_RANGES = listOf((0x3041..0x3096), (0x309D..0x309F))
private val KATAKANA_RANGES = listOf(
    (0x30A1..0x30FA),
    (0x30FD..0x30FF),
    (0x31F0..0x31FF),
    (0xFF66..0xFF9D),
)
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
    // Kana must be effective letters too, or the hiragana and katakana counts would never rise.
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
 * Sorted by time, then order, joined with commas and capped at 1,000 code points. An empty list
 * gives "".
 */
fun buildChineseMessageSusp(
    messages: List<ChineseMessageSuspMessage>,
): String = messages
    .sortedWith(compareBy<ChineseMessageSuspMessage> { it.createdTime }.thenBy { it.order })
    .joinToString(",") { it.text }
    .takeUnicodeCodePoints(SUSP_MAX_CODE_POINTS)

fun countChineseMessageText(text: String): ChineseMessageTextCount {
    // URLs become a space so their Latin letters don't dilute the Han share, and the text on each
    // side stays apart.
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

fun isChineseMessageReportBatch(
    texts: List<String>,
    browserLanguage: String,
): Boolean {
    // Keeps only the primary subtag, so "zh-CN" gives "zh" and "ja_JP" gives "ja". A blank value
    // gives "".
    val primaryLanguage = browserLanguage
        .trim()
        .lowercase(Locale.ROOT)
        .split('-', '_')
        .firstOrNull()
        .orEmpty()
    if (primaryLanguage == JAPANESE_BROWSER_LANGUAGE) {
        return false
    }
    // The texts are counted as one batch. The newline stops the last letter of one text from
    // sitting beside the first of the next.
    val count = countChineseMessageText(texts.joinToString("\n"))
    // Han must exceed 70% of effective letters: 8 of 10 gives 80 > 70. Long math avoids overflow.
    // Any hiragana, or two or more katakana, rules the batch out.
    val hasHanDominantScript = count.effectiveCount != 0 &&
        count.hanCount.toLong() * 10 > count.effectiveCount.toLong() * 7 &&
        count.hiraganaCount <= 0 &&
        count.katakanaCount < 2
    val totalKana = count.hiraganaCount + count.katakanaCount
    val totalJapanese = count.hanCount + totalKana
    // Hiragana counts as evidence if it makes up at least 10% of Han plus kana, or at least 5%
    // once there are two or more.
    val hasHiraganaEvidence = (
        count.hiraganaCount >= 1 && count.hiraganaCount * 10 >= totalJapanese
            ) || (
        count.hiraganaCount >= 2 && count.hiraganaCount * 20 >= totalJapanese
            )
    // Katakana alone needs at least four letters, at least 30% of Han plus kana, and a tendency
    // symbol beside a katakana letter.
    val hasKatakanaTextEvidence =
        count.katakanaCount >= 4 &&
            count.katakanaCount * 10 >= totalJapanese * 3 &&
            count.hasKatakanaTendencySequence
    val hasJapaneseEvidence = hasHiraganaEvidence || hasKatakanaTextEvidence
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

private fun List<Int>.hasAdjacentCodePoint(
    index: Int,
    predicate: (Int) -> Boolean,
): Boolean = (index > 0 && predicate(this[index - 1])) ||
    (index + 1 < size && predicate(this[index + 1]))

/**
 * Han, any letter whose upper and lower case differ, or a listed uncased script. Digits,
 * punctuation and spaces never count.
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
 * Cuts by code point, so a surrogate pair is never split. "a😀b" with maximum 2 gives "a😀".
 */
private fun String.takeUnicodeCodePoints(
    maximum: Int,
): String {
    val result = StringBuilder()
    val limit = length
    var index = 0
    var count = 0
    while (index < limit && count < maximum) {
        val codePoint = codePointAt(index)
        result.appendCodePoint(codePoint)
        index += Character.charCount(codePoint)
        count += 1
    }
    return result.toString()
}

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
