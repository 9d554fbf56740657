/*
 * Invoking it passes the captured entry to model.restoreEntry, as a no-argument callback.
 */
package com.velvenia.ledger

internal class RestoreEntryAction(private val model: AppModel, private val entry: Entry) : () -> Unit {
    override fun invoke() {
                        model.restoreEntry(entry)
                    }
}
