package com.velvenia.ledger

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Equality covers every field, so entries sharing an id but differing in updatedAt compare
 * unequal.
 */
@Entity(tableName = "entries", indices = [Index("bookId"), Index("happenedAt"), Index("deletedAt"), Index("categoryId"), Index("accountId")])
data class Entry(
    @PrimaryKey val id: String,
    val bookId: String,
    val flow: String,
    val cents: Long,
    val happenedAt: Long,
    val note: String,
    val payee: String,
    val accountId: String,
    val categoryId: String,
    val imagePath: String = "",
    val feeCents: Long = 0,
    val toAccountId: String = "",
    val member: String = "",
    val deletedAt: Long = 0,
    val updatedAt: Long = 0,
    val locked: Boolean = false
)
