package com.velvenia.ledger

import androidx.compose.ui.graphics.Color

/**
 * The colour set that blockTone derives from the theme; the pages that paint the header use it.
 */
internal data class BlockTone(
    val fg: Color,
    val sub: Color,
    val chip: Color,
    val chipText: Color,
    val light: Boolean,
)
