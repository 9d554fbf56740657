/*
 * Adds one lazy-list item: a SliceCard built from statsScreenSlices of current and categories for
 * the "income" kind, with a title and an empty-period message.
 */
package com.velvenia.ledger

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

fun LazyListScope.statsIncomeSliceItem(
    current: List<Entry>,
    categories: State<List<Category>>,
) {
    item {
        SliceCard(
            "收入构成",
            "这段时间没有收入",
            statsScreenSlices(current, categories, "income"),
        )
    }
}
