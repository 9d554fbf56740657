/*
 * Maps a list index to its item's content type through the captured list.
 */
package com.velvenia.ledger

internal class DayPanelContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
