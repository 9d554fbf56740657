/*
 * Immutable value holding a plan string, an until string and an on flag, with value-based equality
 * and copy.
 */
package com.velvenia.ledger

data class VipGrant(val plan: String, val until: String, val on: Boolean)
