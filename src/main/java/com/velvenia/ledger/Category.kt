/*
 * Room stores each Category as a categories row linked to a book through the indexed bookId, with
 * archived defaulting to false.
 */
package com.velvenia.ledger

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "categories", indices = [Index("bookId")])
data class Category(
    @PrimaryKey val id: String,
    val bookId: String,
    val name: String,
    val flow: String,
    val symbol: String,
    val color: String,
    val sort: Int,
    val archived: Boolean = false,
    val updatedAt: Long = 0L,
)
