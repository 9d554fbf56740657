package com.velvenia.ledger

/** 计划流水的同步快照。金额用「分」。 */
data class SyncPlan(
    val id: String,
    val bookId: String,
    val day: Long,
    val note: String,
    val cents: Long,
    val updatedAt: Long,
    val deleted: Boolean = false
)
