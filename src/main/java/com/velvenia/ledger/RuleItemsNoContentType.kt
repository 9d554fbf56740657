/*
 * A content-type function that returns null for every item.
 */
package com.velvenia.ledger

private object RuleItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
