/*
 * Room stores each Book as one row of the books table, with the string id as its primary key.
 */
package com.velvenia.ledger

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "books")
data class Book(
    @PrimaryKey val id: String,
    val name: String,
    val createdAt: Long,
    val shareId: String = "",
    val ownerId: String = "",
    val partnerId: String = "",
    val updatedAt: Long = 0L,
)
