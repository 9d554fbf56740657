/*
 * Adapts a per-item content-type function to take an index into the items list.
 */
package com.velvenia.ledger

internal class ReceiptItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
