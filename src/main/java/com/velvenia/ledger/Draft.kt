package com.velvenia.ledger

/**
 * Private to this file; existing may be null, so readers must check it.
 */
private data class Draft(val existing: Entry?, val flow: String, val categoryId: String, val imagePath: String)
