/*
 * Turns a per-item key function into an index-based one by looking up items[index].
 */
package com.velvenia.ledger

internal class ReceiptItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
