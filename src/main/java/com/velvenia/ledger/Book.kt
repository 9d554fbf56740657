package com.velvenia.ledger

/**
 * Only id, name and createdAt are required; the sharing fields default to empty strings.
 */
data class Book(
    val id: String,
    val name: String,
    val createdAt: Long,
    val shareId: String = "",
    val ownerId: String = "",
    val partnerId: String = "",
    val updatedAt: Long = 0L,
)
