/*
 * Room data access for books, accounts, categories, entries, budgets, rules and plans. Methods
 * returning Flow emit again whenever the queried table changes; suspend methods read or write
 * once. Entries are soft-deleted: deletedAt = 0 means live, and a positive value is the time the
 * row went to the trash. The move* and delete* families work on every row of one bookId.
 */
package com.velvenia.ledger

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LedgerDao {
    @Query("SELECT * FROM books ORDER BY createdAt") fun books(): Flow<List<Book>>
    @Query("SELECT * FROM categories WHERE bookId = :bookId ORDER BY sort") fun categories(bookId: String): Flow<List<Category>>
    @Query("SELECT * FROM accounts WHERE bookId = :bookId ORDER BY sort") fun accounts(bookId: String): Flow<List<Account>>
    /**
     * Trashed rows are excluded. Rows with the same happenedAt are ordered newest-updated first.
     */
    @Query("SELECT * FROM entries WHERE bookId = :bookId AND deletedAt = 0 ORDER BY happenedAt DESC, updatedAt DESC") fun entries(bookId: String): Flow<List<Entry>>
    /**
     * Unlike entries(), this includes trashed rows.
     */
    @Query("SELECT * FROM entries WHERE bookId = :bookId ORDER BY happenedAt DESC, updatedAt DESC") suspend fun entryList(bookId: String): List<Entry>
    /**
     * Covers every book, with the most recently trashed rows first.
     */
    @Query("SELECT * FROM entries WHERE deletedAt > 0 ORDER BY deletedAt DESC") fun trashed(): Flow<List<Entry>>
    /** 全部账本流水（已删除的不计）。 */
    @Query("SELECT * FROM entries WHERE deletedAt = 0 ORDER BY happenedAt DESC, updatedAt DESC") fun allEntries(): Flow<List<Entry>>
    @Query("SELECT * FROM books ORDER BY createdAt") suspend fun bookList(): List<Book>
    @Query("SELECT COUNT(*) FROM books") suspend fun bookCount(): Int
    @Query("SELECT * FROM categories WHERE bookId = :bookId ORDER BY sort") suspend fun categoryList(bookId: String): List<Category>
    @Query("SELECT * FROM accounts WHERE bookId = :bookId ORDER BY sort") suspend fun accountList(bookId: String): List<Account>

    @Query("SELECT * FROM budgets WHERE bookId = :bookId ORDER BY categoryId") fun budgets(bookId: String): Flow<List<Budget>>
    @Query("SELECT * FROM budgets WHERE bookId = :bookId") suspend fun budgetList(bookId: String): List<Budget>
    /// 清空指定年月的预算
    @Query("DELETE FROM budgets WHERE bookId = :id AND month = :month AND year = :year") suspend fun clearBudgets(id: String, year: Int, month: Int)
    /**
     * REPLACE makes every insert* an upsert on the primary key, so saving an edited row reuses
     * this call.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertBudget(item: Budget)
    @Query("DELETE FROM budgets WHERE id = :id") suspend fun deleteBudget(id: String)
    @Query("DELETE FROM budgets WHERE bookId = :id") suspend fun deleteBudgets(id: String)
    /**
     * Reassigns every budget of one book to another book. The other move* queries work the same
     * way for their tables.
     */
    @Query("UPDATE budgets SET bookId = :next WHERE bookId = :old") suspend fun moveBudgets(old: String, next: String)
    @Query("SELECT * FROM plans WHERE bookId = :bookId ORDER BY day DESC") fun plans(bookId: String): Flow<List<DayPlan>>
    @Query("SELECT * FROM plans WHERE bookId = :bookId") suspend fun planList(bookId: String): List<DayPlan>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertPlan(item: DayPlan)
    @Query("DELETE FROM plans WHERE id = :id") suspend fun deletePlan(id: String)
    @Query("DELETE FROM plans WHERE bookId = :id") suspend fun deletePlans(id: String)
    @Query("UPDATE plans SET bookId = :next WHERE bookId = :old") suspend fun movePlans(old: String, next: String)
    @Query("SELECT * FROM rules WHERE bookId = :bookId ORDER BY nextDate") fun rules(bookId: String): Flow<List<Rule>>
    /**
     * Covers all books, unlike rules(bookId).
     */
    @Query("SELECT * FROM rules") suspend fun ruleList(): List<Rule>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertRule(item: Rule)
    @Query("DELETE FROM rules WHERE id = :id") suspend fun deleteRule(id: String)
    @Query("DELETE FROM rules WHERE bookId = :id") suspend fun deleteRules(id: String)
    @Query("UPDATE rules SET bookId = :next WHERE bookId = :old") suspend fun moveRules(old: String, next: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertBook(item: Book)
    /**
     * old is the book id and next is the new name.
     */
    @Query("UPDATE books SET name = :next WHERE id = :old") suspend fun renameBook(old: String, next: String)
    @Query("DELETE FROM books WHERE id = :id") suspend fun deleteBook(id: String)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertCategory(item: Category)
    @Query("UPDATE categories SET bookId = :next WHERE bookId = :old") suspend fun moveCategories(old: String, next: String)
    @Query("DELETE FROM categories WHERE bookId = :id") suspend fun deleteCategories(id: String)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertEntry(item: Entry)

    @Query("UPDATE accounts SET bookId = :next WHERE bookId = :old") suspend fun moveAccounts(old: String, next: String)
    @Query("DELETE FROM accounts WHERE bookId = :id") suspend fun deleteAccounts(id: String)
    @Query("DELETE FROM categories WHERE id = :id") suspend fun deleteCategory(id: String)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAccount(item: Account)
    @Query("DELETE FROM accounts WHERE id = :id") suspend fun deleteAccount(id: String)

    @Query("UPDATE entries SET bookId = :next WHERE bookId = :old") suspend fun moveEntries(old: String, next: String)
    @Query("DELETE FROM entries WHERE bookId = :id") suspend fun wipeEntries(id: String)

    /// 整本入回收站（删账本）；已被单独删过的不改时间
    @Query("UPDATE entries SET deletedAt = :at WHERE bookId = :bookId AND deletedAt = 0") suspend fun trashBookEntries(bookId: String, at: Long)
    /**
     * Overwrites deletedAt even on a row already in the trash. Because live rows are those with
     * deletedAt = 0, passing at = 0 makes the row appear in entries() again.
     */
    @Query("UPDATE entries SET deletedAt = :at WHERE id = :id") suspend fun trashEntry(id: String, at: Long)
    /**
     * Removes the row whether or not it is trashed.
     */
    @Query("DELETE FROM entries WHERE id = :id") suspend fun deleteEntry(id: String)
    /**
     * Returns null when no row has this id. Trashed rows are still returned.
     */
    @Query("SELECT * FROM entries WHERE id = :id") suspend fun entryById(id: String): Entry?
    /// 彻底删除回收站中的流水
    @Query("DELETE FROM entries WHERE deletedAt > 0") suspend fun purgeTrashed()
}
