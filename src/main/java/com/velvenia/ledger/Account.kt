/*
 * Room stores each account as one row keyed by id.
 */
package com.velvenia.ledger

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexing bookId speeds queries listing one book's accounts.
 */
@Entity(tableName = "accounts", indices = [Index("bookId")])
data class Account(
    @PrimaryKey val id: String,
    val bookId: String,
    val name: String,
    val kind: String,
    val openingCents: Long,
    val sort: Int,
    val archived: Boolean = false,
    val updatedAt: Long = 0L
)
