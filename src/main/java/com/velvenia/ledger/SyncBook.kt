package com.velvenia.ledger

// ============================================================
// 同步文档模型
// ============================================================

data class SyncBook(
    val id: String, val name: String, val createdAt: Long,
    val shareId: String, val ownerId: String, val partnerId: String,
    val updatedAt: Long, val deleted: Boolean = false,
)
