/*
 * Registers a local user under a nine-digit id, makes it current in Prefs, and creates its own
 * book with filled accounts and categories; done gets the id.
 */
package com.velvenia.ledger

/** 新建用户：取一份九位不重的编号，给它一本新的日常账本。 */
internal suspend fun AppModel.createUserBody(raw: String, preferId: String, done: (String) -> Unit) {
    val name = raw.trim().ifBlank { "一建用户" }
    // These are the ids already in use locally; freshId is given this set.
    val taken = Prefs.users(app).map { it.first }.toMutableSet()
    // 先试用户给的那一串：九位数字、没被占，就用它，否则另取一个。
    val id = preferId.trim().takeIf { it.length == 9 && it.all(Char::isDigit) && it !in taken } ?: freshId(taken)

    // 本机正用的头像先收起来，留给原来的用户。
    Prefs.stashAvatar(app)
    // 先登记新用户，再切换过去。
    Prefs.addUser(app, id, name)
    Prefs.setUserId(app, id)
    Prefs.setName(app, name)
    // The new user starts with an empty avatar.
    Prefs.setAvatar(app, "")

    // The book is owned by the new id, which is what enterUserBody looks for when switching back.
    val book = Book(id = newId(), name = "日常账本", createdAt = System.currentTimeMillis(), ownerId = id)
    dao.insertBook(book)
    fillAccounts(dao, book.id)
    fillCategories(dao, book.id)
    select(book.id)
    done(id)
}
