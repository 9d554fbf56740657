/*
 * Immutable record of one medal's title, value, unit, earned flag and motif.
 */
package com.velvenia.ledger

data class Medal(val title: String, val value: String, val unit: String, val earned: Boolean, val motif: String)
