/*
 * Holds one account record for syncing, with balances in cents and soft deletion through a flag
 * that defaults to false.
 */
package com.velvenia.ledger

data class SyncAccount(
    val id: String,
    val bookId: String,
    val name: String,
    val kind: String,
    val openingCents: Long,
    val sort: Int,
    val archived: Boolean,
    val updatedAt: Long,
    val deleted: Boolean = false,
)
