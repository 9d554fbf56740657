/*
 * Gathers seven lists of synced records into one value. Each list defaults to empty, so a bundle
 * may carry only some record kinds.
 */
package com.velvenia.ledger

data class SyncBundle(
    val books: List<SyncBook> = emptyList(),
    val accounts: List<SyncAccount> = emptyList(),
    val categories: List<SyncCategory> = emptyList(),
    val entries: List<SyncEntry> = emptyList(),
    val budgets: List<SyncBudget> = emptyList(),
    val rules: List<SyncRule> = emptyList(),
    val plans: List<SyncPlan> = emptyList(),
)
