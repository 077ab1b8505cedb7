/*
 * Turns a widget background color string into a set of Compose colors for normal, hover, active,
 * background and gradient shades. widgetThemePalette normalizes bare hex input and looks the
 * leading color up in a fixed preset table; any other color is derived by mixing it toward white
 * or black with ratios chosen by its relative luminance. Both paths parse with parseColorToRgb,
 * fall back to a fixed RGB when parsing fails, and pack results with toColor.
 */
package com.cymera.chatwidget.ui.theme

import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** 由 backgroundColor 派生的颜色集合 */
internal data class WidgetThemePalette(
    val normal: Color,
    val hover: Color,
    val active: Color,
    val special: Color,
    val bgHover: Color,
    val bgLight: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val textGradientStart: Color,
    val textGradientEnd: Color,
    val onNormal: Color,
    val chatButtonContent: Color,
)

/**
 * Keys are uppercase '#RRGGBB' strings; each entry fixes five shades plus the gradient's second
 * color, while alphas and content colors are still computed in presetPalette.
 */
private val PRESET_THEME_PALETTES = mapOf(
    "#1762F6" to presetPalette("#1762F6", "#4083F8", "#0E47CC", "#96BBFB", "#D1E0FD", "#E3ECFE", "#5CCCBE"),
    "#43BCAD" to presetPalette("#43BCAD", "#7DD6CB", "#2F8D82", "#8EDED4", "#AEE4E0", "#D9F6F4", "#A8FF78"),
    "#EA6F36" to presetPalette("#EA6F36", "#F99057", "#CC5120", "#FBAC75", "#FDDDC3", "#FFF0E2", "#F7B733"),
    "#3491FA" to presetPalette("#3491FA", "#57A9FB", "#206CCF", "#9FD4FD", "#C3E7FE", "#E8F7FF", "#36D1DC"),
    "#E6AD1D" to presetPalette("#E6AD1D", "#F9CC45", "#B17B07", "#F2D659", "#FDF4BF", "#FFF9D5", "#B77D2C"),
    "#AB21AB" to presetPalette("#AB21AB", "#DF86DF", "#A62BA6", "#DF93DF", "#F3D3F3", "#FAEBFA", "#9733EE"),
    "#D2B500" to presetPalette("#D2B500", "#F5E26E", "#8F7D05", "#DBCA67", "#F2EBB5", "#F5EFC9", "#928E12"),
    "#722ED1" to presetPalette("#722ED1", "#8D4EDA", "#551DB0", "#C396ED", "#DDBEF6", "#F5E8FF", "#9733EE"),
    "#7DB10C" to presetPalette("#7DB10C", "#B5E241", "#598406", "#B6C766", "#D7E694", "#EEF5BF", "#11998E"),
    "#BA1C73" to presetPalette("#BA1C73", "#EF84BF", "#96145B", "#D378AB", "#E09AC1", "#F3C4DF", "#DA4453"),
    "#00062D" to presetPalette("#00062D", "#191E42", "#000315", "#393D57", "#66697B", "#CCCEDB", "#203A43")
)

private val TECH_BLUE_RGB = Rgb(23, 98, 246)
private val WHITE_RGB = Rgb(255, 255, 255)
private val BLACK_RGB = Rgb(0, 0, 0)
/**
 * Uses find rather than a full match, so 'rgba(300, 0, 0, 0.5)' yields 300, 0, 0 (later clamped to
 * 255) and the alpha part is ignored.
 */
private val RGB_REGEX = Regex("rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})", RegexOption.IGNORE_CASE)
private val BARE_HEX_REGEX = Regex("[0-9a-fA-F]{6}")
private val BARE_HEX_PAIR_REGEX = Regex("([0-9a-fA-F]{6})\\s*-\\s*(.+)")
/**
 * Accepts exactly two colors, each '#rgb', '#rrggbb' or an rgb()/rgba() call, joined by a hyphen
 * with optional spaces.
 */
private val COLOR_PAIR_REGEX = Regex("\\s*(#[0-9a-fA-F]{3}|#[0-9a-fA-F]{6}|rgba?\\([^)]*\\))\\s*-\\s*(#[0-9a-fA-F]{3}|#[0-9a-fA-F]{6}|rgba?\\([^)]*\\))\\s*")

internal fun widgetThemePalette(backgroundColor: String): WidgetThemePalette {
    val primaryColor = normalizeWidgetPrimaryColor(backgroundColor)
    // Preset lookup uses only the first color of a "from-to" gradient value
    val color = primaryColor.split("-").first()
    // Example: '43bcad-#fff' normalizes to '#43BCAD-#fff', whose first part hits a preset; an
    // rgb() value or an unlisted hex goes to deriveThemePalette with the whole string.
    return PRESET_THEME_PALETTES[color.uppercase(Locale.ROOT)] ?: deriveThemePalette(primaryColor)
}

private fun normalizeWidgetPrimaryColor(rawColor: String): String {
    val trimmed = rawColor.trim()
    if (BARE_HEX_REGEX.matches(trimmed)) {
        return "#${trimmed.uppercase(Locale.ROOT)}"
    }

    // Only the first color gets '#' and uppercase: '43bcad - rgb(1,2,3)' becomes
    // '#43BCAD-rgb(1,2,3)'.
    val pairMatch = BARE_HEX_PAIR_REGEX.matchEntire(trimmed)
    if (pairMatch != null) {
        return "#${pairMatch.groupValues[1].uppercase(Locale.ROOT)}-${pairMatch.groupValues[2].trim()}"
    }

    // Other input, including '#'-prefixed values, passes through trimmed but not uppercased; the
    // preset lookup uppercases for itself.
    return trimmed
}

private fun presetPalette(
    normal: String,
    hover: String,
    active: String,
    special: String,
    bgHover: String,
    bgLight: String,
    gradientSecond: String
): WidgetThemePalette {
    val primaryRgb = parseColorToRgb(normal) ?: TECH_BLUE_RGB
    val gradientEndRgb = parseColorToRgb(gradientSecond) ?: primaryRgb
    // Preset gradients use alphas 0.24 and 0.16 against the derived path's 0.18 and 0.08; onNormal
    // and chatButtonContent get the same brightness-based color.
    return WidgetThemePalette(
        normal = primaryRgb.toColor(),
        hover = (parseColorToRgb(hover) ?: primaryRgb).toColor(),
        active = (parseColorToRgb(active) ?: primaryRgb).toColor(),
        special = (parseColorToRgb(special) ?: primaryRgb).toColor(),
        bgHover = (parseColorToRgb(bgHover) ?: primaryRgb).toColor(),
        bgLight = (parseColorToRgb(bgLight) ?: primaryRgb).toColor(),
        gradientStart = primaryRgb.toColor(0.24),
        gradientEnd = gradientEndRgb.toColor(0.16),
        textGradientStart = primaryRgb.toColor(),
        textGradientEnd = gradientEndRgb.toColor(),
        onNormal = primaryRgb.chatButtonContentColor(),
        chatButtonContent = primaryRgb.chatButtonContentColor()
    )
}

// Derives the palette shades by mixing the primary color toward white or black,
// with mix ratios tuned by the primary color's luminance.
private fun deriveThemePalette(primaryColor: String): WidgetThemePalette {
    // For a single color the whole string is the primary and gradientTo is empty, which parses to
    // null and triggers the gradient fallbacks below.
    val colorPairMatch = COLOR_PAIR_REGEX.matchEntire(primaryColor.trim())
    val gradientFrom = colorPairMatch?.groupValues?.get(1)?.trim() ?: primaryColor.trim()
    val gradientTo = colorPairMatch?.groupValues?.get(2)?.trim().orEmpty()
    val primaryRgb = parseColorToRgb(gradientFrom) ?: TECH_BLUE_RGB
    val gradientEndRgb = parseColorToRgb(gradientTo)
    val luminance = primaryRgb.relativeLuminance()
    // Bands: below 0.08 very dark, above 0.9 light, otherwise mid. White is tested first, but its
    // luminance 1.0 gives lightStrength 1, so the light lerps produce the same ratios as the white
    // branches.
    val isVeryDark = luminance < 0.08
    val isWhite = primaryRgb.r == 255 && primaryRgb.g == 255 && primaryRgb.b == 255
    val isLight = luminance > 0.9
    // Rises from 0 at luminance 0.9 to 1 at 1.0; e.g. 0.95 gives 0.5 and a hover mix of lerp(0.12,
    // 0.2, 0.5) = 0.16.
    val lightStrength = clamp((luminance - 0.9) / 0.1, 0.0, 1.0)
    // Mid example, luminance 0.2: hover = 0.22 + 0.12 * 0.55 = 0.286, active darkening = 0.3 -
    // 0.07 = 0.23, special = 0.286 + 0.28 = 0.566.
    val primaryHoverMix = when {
        isWhite -> 0.2
        isLight -> lerp(0.12, 0.2, lightStrength)
        isVeryDark -> 0.1
        else -> clamp(0.22 + (0.32 - luminance) * 0.55, 0.18, 0.6)
    }
    val primaryActiveToDark = when {
        isWhite -> 0.5
        isLight -> lerp(0.28, 0.5, lightStrength)
        isVeryDark -> 0.34
        else -> clamp(0.3 - luminance * 0.35, 0.06, 0.28)
    }
    val primarySpecialMix = when {
        isWhite -> 0.32
        isLight -> lerp(0.2, 0.32, lightStrength)
        isVeryDark -> 0.22
        else -> clamp(primaryHoverMix + 0.28, 0.35, 0.65)
    }
    // Mid colors put backgrounds far toward white (0.76 and 0.9), while light ones move only
    // slightly toward black.
    val primaryBgHoverMix = when {
        isWhite -> 0.1
        isLight -> lerp(0.06, 0.1, lightStrength)
        isVeryDark -> 0.39
        else -> 0.76
    }
    val primaryBgLightMix = when {
        isWhite -> 0.05
        isLight -> lerp(0.03, 0.05, lightStrength)
        isVeryDark -> 0.81
        else -> 0.9
    }
    // Active always darkens toward black; the other shades move toward black only for light or
    // white primaries.
    val mixTarget = if (isWhite || isLight) BLACK_RGB else WHITE_RGB
    val primaryActive = mixRgb(primaryRgb, BLACK_RGB, primaryActiveToDark)
    // Light primaries seed the gradient with the darkened active shade; without a second color the
    // gradient end is that seed mixed 0.9 toward white.
    val primaryStrong = if (isLight) primaryActive else primaryRgb
    return WidgetThemePalette(
        normal = primaryRgb.toColor(),
        hover = mixRgb(primaryRgb, mixTarget, primaryHoverMix).toColor(),
        active = primaryActive.toColor(),
        special = mixRgb(primaryRgb, mixTarget, primarySpecialMix).toColor(),
        bgHover = mixRgb(primaryRgb, mixTarget, primaryBgHoverMix).toColor(),
        bgLight = mixRgb(primaryRgb, mixTarget, primaryBgLightMix).toColor(),
        gradientStart = primaryStrong.toColor(0.18),
        gradientEnd = (gradientEndRgb ?: mixRgb(primaryStrong, WHITE_RGB, 0.9)).toColor(0.08),
        textGradientStart = primaryRgb.toColor(),
        textGradientEnd = (gradientEndRgb ?: primaryRgb).toColor(),
        onNormal = primaryRgb.chatButtonContentColor(),
        chatButtonContent = primaryRgb.chatButtonContentColor()
    )
}

// Dark content on bright buttons, white content otherwise (perceived brightness)
private fun Rgb.chatButtonContentColor(): Color {
    // Stays on the 0–255 scale: (23, 98, 246) gives 92.447, below 153.6, so content is white; pure
    // white gives 255 and dark content.
    val luminance = (r * 299 + g * 587 + b * 114) / 1000.0
    return if (luminance >= 153.6) Color(0xFF0D1626) else Color.White
}

private fun parseColorToRgb(input: String): Rgb? {
    val value = input.trim()
    if (value.isEmpty()) {
        return null
    }

    if (value.startsWith("#")) {
        var hex = value.drop(1)
        // '#abc' doubles each digit to 'aabbcc'; any other length but 6, such as 8-digit hex,
        // returns null.
        if (hex.length == 3) {
            hex = hex.map { "$it$it" }.joinToString("")
        }
        if (hex.length != 6) {
            return null
        }
        val r = hex.substring(0, 2).toIntOrNull(16) ?: return null
        val g = hex.substring(2, 4).toIntOrNull(16) ?: return null
        val b = hex.substring(4, 6).toIntOrNull(16) ?: return null
        return Rgb(r, g, b)
    }

    // Non-'#' input without an rgb( or rgba( call gives null, letting callers apply their
    // fallback.
    val rgbMatch = RGB_REGEX.find(value) ?: return null
    return Rgb(
        r = rgbMatch.groupValues[1].toDouble().roundToInt().clampRgb(),
        g = rgbMatch.groupValues[2].toDouble().roundToInt().clampRgb(),
        b = rgbMatch.groupValues[3].toDouble().roundToInt().clampRgb()
    )
}

private fun Rgb.toColor(alpha: Double = 1.0): Color {
    // Alpha 0.24 becomes 0.24 * 255 = 61.2, rounded to 61; channels are clamped again because Rgb
    // does not bound them.
    val alphaByte = (clamp(alpha, 0.0, 1.0) * 255).roundToInt().clampRgb()
    // Packed as 0xAARRGGBB
    return Color(
        (alphaByte.toLong() shl 24) or
            (r.clampRgb().toLong() shl 16) or
            (g.clampRgb().toLong() shl 8) or
            b.clampRgb().toLong()
    )
}

/**
 * Per-channel interpolation rounded half up: mixing (100, 0, 200) halfway to white gives (178,
 * 128, 228).
 */
private fun mixRgb(from: Rgb, to: Rgb, ratio: Double): Rgb {
    val amount = clamp(ratio, 0.0, 1.0)
    return Rgb(
        r = (from.r + (to.r - from.r) * amount).roundToInt().clampRgb(),
        g = (from.g + (to.g - from.g) * amount).roundToInt().clampRgb(),
        b = (from.b + (to.b - from.b) * amount).roundToInt().clampRgb()
    )
}

/**
 * White gives 1.0 and black 0.0, the scale the thresholds in deriveThemePalette assume.
 */
private fun Rgb.relativeLuminance(): Double {
    return 0.2126 * r.toLinear() + 0.7152 * g.toLinear() + 0.0722 * b.toLinear()
}

// sRGB channel to linear light
private fun Int.toLinear(): Double {
    // Small values use the linear segment, e.g. channel 10 gives 0.0392 / 12.92 ≈ 0.00304.
    val value = clampRgb().toDouble() / 255.0
    return if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
}

private fun clamp(value: Double, minValue: Double, maxValue: Double): Double = min(maxValue, max(minValue, value))

private fun Int.clampRgb(): Int = coerceIn(0, 255)

private fun lerp(start: Double, end: Double, ratio: Double): Double = start + (end - start) * ratio
