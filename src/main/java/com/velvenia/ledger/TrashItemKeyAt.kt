/*
 * Maps an index to key of the item at that index in items.
 */
package com.velvenia.ledger

private class TrashItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items.get(idx))
}
