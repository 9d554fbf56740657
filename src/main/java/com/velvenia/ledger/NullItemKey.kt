/*
 * A key function that ignores its argument and always returns null.
 */
package com.velvenia.ledger

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
