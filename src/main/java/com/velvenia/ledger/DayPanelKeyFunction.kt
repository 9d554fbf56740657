/*
 * Maps a list index to its item's key through the captured list.
 */
package com.velvenia.ledger

internal class DayPanelKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
