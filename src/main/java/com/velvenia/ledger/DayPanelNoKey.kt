package com.velvenia.ledger

/**
 * Key function that yields null for every item, whatever is passed.
 */
internal object DayPanelNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
