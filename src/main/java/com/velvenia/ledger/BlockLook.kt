package com.velvenia.ledger

import androidx.compose.ui.graphics.Color

/**
 * As a data class, equality and hashing compare id, name and base colour together.
 */
private data class BlockLook(val id: String, val name: String, val base: Color)
