/*
 * Maps a list index to the key of its item through keyFn; an out-of-range index throws.
 */
package com.velvenia.ledger

private class KeyedItemAt(
    private val keyFn: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return keyFn(items[index])
    }
}
