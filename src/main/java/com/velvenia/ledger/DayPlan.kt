package com.velvenia.ledger

/**
 * Only updatedAt has a default; every other field must be given.
 */
data class DayPlan(
    val id: String,
    val bookId: String,
    val day: Long,
    val note: String,
    val cents: Long,
    val updatedAt: Long = 0L,
)
