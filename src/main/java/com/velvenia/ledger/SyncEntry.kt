package com.velvenia.ledger

/** 一笔流水的同步快照。金额用「分」；图像为 key 列表。 */
data class SyncEntry(
    val id: String,
    val bookId: String,
    val flow: String,
    val cents: Long,
    val happenedAt: Long,
    val note: String,
    val payee: String,
    val accountId: String,
    val categoryId: String,
    val imageKeys: List<String> = emptyList(),
    val feeCents: Long = 0,            // 手续费（分）
    val toAccountId: String = "",      // 转账目标账户 id
    val member: String = "",           // 成员归属
    val updatedAt: Long,
    val deleted: Boolean = false
)
