/*
 * Key function that returns null for every item it is given.
 */
package com.velvenia.ledger

private object TrashItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
