/*
 * Room stores each Budget as a budgets row that holds a cents amount for a book, year, month and
 * category.
 */
package com.velvenia.ledger

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "budgets", indices = [Index("bookId")])
data class Budget(
    @PrimaryKey val id: String,
    val bookId: String,
    val year: Int,
    val month: Int,
    val categoryId: String,
    val cents: Long,
    val updatedAt: Long = 0L,
)
