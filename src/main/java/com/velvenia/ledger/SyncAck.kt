/*
 * Wraps a single server timestamp, with data-class equality and copying.
 */
package com.velvenia.ledger

data class SyncAck(
    val serverTime: Long,
)
