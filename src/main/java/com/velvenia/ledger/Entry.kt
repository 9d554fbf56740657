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

/**
 * The duplicate rule of a share and a backup import: equal flow, cents, time (to the second a
 * file holds), note and payee; account and category are not compared.
 */
internal fun Entry.sameAs(flow: String, cents: Long, happenedAt: Long, note: String, payee: String) =
    this.flow == flow && this.cents == cents && this.happenedAt / 1000 == happenedAt / 1000 &&
        this.note == note && this.payee == payee
