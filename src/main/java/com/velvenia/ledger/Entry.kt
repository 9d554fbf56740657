package com.velvenia.ledger

/**
 * Equality covers every field, so entries sharing an id but differing in updatedAt compare
 * unequal.
 */
data class Entry(
    val id: String,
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
