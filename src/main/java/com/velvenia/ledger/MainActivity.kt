package com.velvenia.ledger

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

val blue = Color(0xFF2F6FE8)

val BlueDeep = Color(0xFF3D74D6)

val expenseRed = Color(0xFFE25B40)

val IncomeGreen = Color(0xFF14875A)

val paper = Color(0xFFF3F6F8)

val ink = Color(0xFF1C2B33)

val mute = Color(0xFF5E6F79)

/**
 * Hex values repeat the top-level colours, so edit both together.
 */
private val QingScheme = lightColorScheme(
    primary = Color(0xFF2F6FE8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE8FF),
    onPrimaryContainer = Color(0xFF12325F),
    secondary = Color(0xFF3D74D6),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3EDFF),
    onSecondaryContainer = Color(0xFF1F4C9E),
    tertiary = Color(0xFF2F9E6B),
    onTertiary = Color.White,
    background = Color(0xFFF3F6F8),
    onBackground = Color(0xFF1C2B33),
    surface = Color.White,
    onSurface = Color(0xFF1C2B33),
    surfaceVariant = Color(0xFFF1F4F6),
    onSurfaceVariant = Color(0xFF5E6F79),
    inverseSurface = Color(0xFF2A3A43),
    inverseOnSurface = Color(0xFFEDF2F5),
    error = Color(0xFFE25B40),
    onError = Color.White,
    errorContainer = Color(0xFFFDECEA),
    onErrorContainer = Color(0xFF8C2E1E),
    outline = Color(0xFFD3DBE1),
    outlineVariant = Color(0xFFE7ECEF),
    surfaceContainer = Color(0xFFF5F8FA),
    surfaceContainerHigh = Color(0xFFF1F4F6),
    surfaceContainerHighest = Color(0xFFECF0F3),
    surfaceContainerLow = Color(0xFFF9FBFC),
    surfaceContainerLowest = Color.White
)

/**
 * Accepts RRGGBB or AARRGGBB, with an optional '#' and surrounding spaces. Bad hex, empty input or
 * any other length gives the same grey.
 */
fun parseColor(hex: String): Color {
    val clean = hex.trim().removePrefix("#")
    return clean.toLongOrNull(16)?.let { raw ->
        when (clean.length) {
            // Six digits get full alpha, so "2F6FE8" becomes 0xFF2F6FE8.
            6 -> Color(0xFF000000 or raw)
            // Eight digits are read alpha first, so "802F6FE8" is half-transparent.
            8 -> Color(raw)
            else -> Color(0xFF6B7C85)
        }
    } ?: Color(0xFF6B7C85)
}
