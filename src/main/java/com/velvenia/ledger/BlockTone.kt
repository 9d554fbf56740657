package com.velvenia.ledger

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so no other file can use this colour set.
 */
private data class BlockTone(
    val fg: Color,
    val sub: Color,
    val chip: Color,
    val chipText: Color,
    val light: Boolean,
)
