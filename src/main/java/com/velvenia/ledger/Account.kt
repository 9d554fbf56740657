package com.velvenia.ledger

/**
 * Money is whole cents in a Long; equality also compares updatedAt.
 */
data class Account(
    val id: String,
    val bookId: String,
    val name: String,
    val kind: String,
    val openingCents: Long,
    val sort: Int,
    val archived: Boolean = false,
    val updatedAt: Long = 0L
)
