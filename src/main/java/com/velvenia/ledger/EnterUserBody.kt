/*
 * Switches to a local user by exact id, restores their name and avatar, and selects their own
 * unshared book; done gets error text or empty text.
 */
package com.velvenia.ledger

/** 输入编号切回本机已有的用户：找不到就告诉 done，找到就切过去并选中它自己的账本。 */
internal suspend fun AppModel.enterUserBody(raw: String, done: (String) -> Unit) {
    val id = raw.trim()
    val hit = Prefs.users(app).firstOrNull { it.first == id }
    if (hit == null) {
        done("没有这个账号")
        return
    }
    // 正用的头像先收起来，再换用户。
    Prefs.stashAvatar(app)
    Prefs.setUserId(app, hit.first)
    Prefs.setName(app, hit.second)
    Prefs.useAvatar(app, hit.first)
    // 选中它自己的、没有共享对象的那本账本。
    dao.bookList().firstOrNull { it.ownerId == hit.first && it.partnerId.isEmpty() }?.let { select(it.id) }
    done("")
}
