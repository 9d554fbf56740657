/*
 * Handles a click on one ledger entry. In picking mode it toggles the entry's id in picked, with
 * on as the entry's current checked state. Otherwise it sets open to the entry.
 */
package com.velvenia.ledger

import androidx.compose.runtime.MutableState

/** 记录点击，多选时切勾选，平时开那笔账 */
class ReceiptEntryClick(
    private val on: Boolean,
    private val entry: Entry,
    private val picking: MutableState<Boolean>,
    private val picked: MutableState<Set<String>>,
    private val open: MutableState<Entry?>,
) : () -> Unit {
    override fun invoke() {
        if (picking.value) {
            picked.value = if (on) picked.value - entry.id
            else picked.value + entry.id
        } else {
            open.value = entry
        }
    }
}
