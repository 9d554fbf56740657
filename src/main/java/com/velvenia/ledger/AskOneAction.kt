/*
 * Invoking it writes the captured entry into the shared askOne state, replacing any previous
 * value.
 */
package com.velvenia.ledger

import androidx.compose.runtime.MutableState

internal class AskOneAction(private val entry: Entry, private val askOne: MutableState<Entry?>) : () -> Unit {
    override fun invoke() {
        askOne.value = entry
    }
}
