package com.velvenia.ledger

/** 周期记账规则的同步快照。金额用「分」。 */
data class SyncRule(
    val id: String,
    val bookId: String,
    val flow: String,
    val cents: Long,
    val note: String,
    val payee: String,
    val accountId: String,
    val categoryId: String,    // 规则绑定的分类
    val cycle: String,
    val nextDate: Long,
    val enabled: Boolean,
    val updatedAt: Long,
    val deleted: Boolean = false
)
