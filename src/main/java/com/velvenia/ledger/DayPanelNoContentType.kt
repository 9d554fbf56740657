package com.velvenia.ledger

/**
 * Content-type function that yields null for every item, whatever is passed.
 */
internal object DayPanelNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
