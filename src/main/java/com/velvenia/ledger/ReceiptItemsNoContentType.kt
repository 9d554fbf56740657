/*
 * Content-type function that returns null for every item passed in.
 */
package com.velvenia.ledger

internal object ReceiptItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
