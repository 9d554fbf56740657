package com.velvenia.ledger

/**
 * The editor's starting point; existing may be null, so readers must check it.
 */
data class Draft(val existing: Entry?, val flow: String, val categoryId: String, val imagePath: String)
