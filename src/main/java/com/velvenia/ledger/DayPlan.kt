/*
 * Room stores each DayPlan as a plans row with a note and cents, indexed separately on bookId and
 * day.
 */
package com.velvenia.ledger

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "plans", indices = [Index("bookId"), Index("day")])
data class DayPlan(
    @PrimaryKey val id: String,
    val bookId: String,
    val day: Long,
    val note: String,
    val cents: Long,
    val updatedAt: Long = 0L,
)
