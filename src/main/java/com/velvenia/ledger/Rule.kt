package com.velvenia.ledger

// 周期记账规则：按 cycle 在 nextDate 自动记一笔。
data class Rule(
    val id: String,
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
