/*
 * Describes a book's category with flow, symbol, color, sort order, archive state and deleted
 * flag.
 */
package com.velvenia.ledger

data class SyncCategory(
    val id: String, val bookId: String, val name: String, val flow: String,
    val symbol: String, val color: String, val sort: Int, val archived: Boolean,
    val updatedAt: Long, val deleted: Boolean = false,
)
