package com.velvenia.ledger

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// 周期记账规则：按 cycle 在 nextDate 自动记一笔。
@Entity(tableName = "rules", indices = [Index("bookId"), Index("nextDate")])
data class Rule(
    @PrimaryKey val id: String,
    val bookId: String,
    val flow: String,
    val cents: Long,
    val note: String,
    val payee: String,
    val accountId: String,
    val categoryId: String,
    val cycle: String,
    val nextDate: Long,
    val enabled: Boolean = true,
    val updatedAt: Long = 0
)
