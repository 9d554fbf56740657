/*
 * Toggles one entry's id in a shared set of picked ids.
 */
package com.velvenia.ledger

import androidx.compose.runtime.MutableState

internal class PickToggle(
    private val entry: Entry,
    private val picked: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val current = picked.value
        // Assigns a fresh set, so readers of the state see the change.
        picked.value = if (checked) current + entry.id else current - entry.id
    }
}
