package com.velvenia.ledger

/**
 * The amount is held as whole cents in a Long, with no fractional part.
 */
data class Budget(
    val id: String,
    val bookId: String,
    val year: Int,
    val month: Int,
    val categoryId: String,
    val cents: Long,
    val updatedAt: Long = 0L,
)
