/*
 * Creates a book, copies the current book's unarchived accounts and categories into it, then
 * switches to it.
 */
package com.velvenia.ledger

/** 新建账本，把没归档的账户和分类各复制一份过去。 */
internal suspend fun AppModel.addBookBody(name: String) {
    val book = Book(id = newId(), name = name, createdAt = System.currentTimeMillis(), ownerId = Prefs.userId(app))
    dao.insertBook(book)
    // bookId.value still names the old book here, because select runs last; copied accounts
    // restart from a zero opening balance.
    dao.accountList(bookId.value).filter { !it.archived }.forEach { a ->
        dao.insertAccount(a.copy(id = newId(), bookId = book.id, openingCents = 0L))
    }
    dao.categoryList(bookId.value).filter { !it.archived }.forEach { c ->
        dao.insertCategory(c.copy(id = newId(), bookId = book.id))
    }
    select(book.id)
}
