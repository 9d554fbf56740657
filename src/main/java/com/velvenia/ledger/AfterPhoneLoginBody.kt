/*
 * Adopts the card's book, syncs once and hands done the outcome.
 */
package com.velvenia.ledger

/** 登录之后：沿用已绑的账本，没有就用 "b" 加卡片编号；接着同步一次，把结果交给 done。 */
internal suspend fun AppModel.afterPhoneLoginBody(card: AccountCard, done: (String) -> Unit) {
    // 已经绑的账本沿用它。
    val bookId = card.bookId.ifBlank { "b${card.id}" }
    adoptBook(bookId, card.name)
    // An empty string signals success; a null or blank error message gets the fixed fallback.
    val text = try { syncNow(); "" } catch (e: Exception) { e.message?.ifBlank { "同步没有完成" } ?: "同步没有完成" }
    done(text)
}
