/*
 * Holds a category's budget in cents for one month of a book.
 */
package com.velvenia.ledger

data class SyncBudget(
    val id: String, val bookId: String, val year: Int, val month: Int,
    val categoryId: String, val cents: Long,
    val updatedAt: Long, val deleted: Boolean = false,
)
