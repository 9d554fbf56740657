package com.velvenia.ledger

/**
 * The type accepts any flow string; nothing here limits it to fixed values.
 */
data class Category(
    val id: String,
    val bookId: String,
    val name: String,
    val flow: String,
    val symbol: String,
    val color: String,
    val sort: Int,
    val archived: Boolean = false,
    val updatedAt: Long = 0L,
)
