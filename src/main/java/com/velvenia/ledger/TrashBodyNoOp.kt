/*
 * Singleton no-argument callback whose invoke does nothing at all.
 */
package com.velvenia.ledger

private object TrashBodyNoOp : () -> Unit {
    override fun invoke() { }
}
