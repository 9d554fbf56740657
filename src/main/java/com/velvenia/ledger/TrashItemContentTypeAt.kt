/*
 * Maps an index to contentType of the item at that index in items.
 */
package com.velvenia.ledger

private class TrashItemContentTypeAt(private val contentType: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = contentType(items.get(idx))
}
