/*
 * Key function that returns null for every item passed in.
 */
package com.velvenia.ledger

internal object ReceiptItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
