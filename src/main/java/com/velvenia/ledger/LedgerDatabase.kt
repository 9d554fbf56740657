/*
 * Builds the single Room database instance for the app and upgrades older files step by step. Each
 * migration from 1 to 7 only adds columns or indexes, so existing rows are kept. Room applies the
 * migrations in sequence, for example 3→4→5→6→7 for a version 3 file.
 */
package com.velvenia.ledger

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Changing any listed entity requires raising version and adding a matching Migration. Otherwise
 * Room cannot open an existing file of the older version.
 */
@Database(
    entities = [Book::class, Account::class, Category::class, Entry::class, Budget::class, Rule::class, DayPlan::class],
    version = 7,
    exportSchema = true
)
abstract class LedgerDatabase : RoomDatabase() {
    abstract fun dao(): LedgerDao

    companion object {
        @Volatile private var instance: LedgerDatabase? = null

        /**
         * Double-checked locking: the fast path skips the lock once the instance exists, and the
         * second check inside synchronized stops two threads from each building a database.
         */
        fun get(context: Context): LedgerDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                LedgerDatabase::class.java,
                "dolphin-v2.db"
            )
                // schema 变更走增量迁移，不重建表
                .addMigrations(object : Migration(1, 2) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // NOT NULL with a DEFAULT lets the column be added to a table that already
                        // has rows, each of which gets ''.
                        db.execSQL("ALTER TABLE entries ADD COLUMN member TEXT NOT NULL DEFAULT ''")
                    }
                }, object : Migration(2, 3) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // Existing books get '' for ownerId and partnerId, which ensureReady
                        // treats as unowned and assigns to the current user.
                        db.execSQL("ALTER TABLE books ADD COLUMN ownerId TEXT NOT NULL DEFAULT ''")
                        db.execSQL("ALTER TABLE books ADD COLUMN partnerId TEXT NOT NULL DEFAULT ''")
                    }
                }, object : Migration(3, 4) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // Default 0 keeps every existing entry live under the deletedAt = 0
                        // filters.
                        db.execSQL("ALTER TABLE entries ADD COLUMN deletedAt INTEGER NOT NULL DEFAULT 0")
                    }
                }, object : Migration(4, 5) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // 高频过滤列补索引（纯加法，不重建表）
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_accounts_bookId ON accounts (bookId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_categories_bookId ON categories (bookId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_entries_bookId ON entries (bookId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_entries_happenedAt ON entries (happenedAt)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_entries_deletedAt ON entries (deletedAt)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_entries_categoryId ON entries (categoryId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_entries_accountId ON entries (accountId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_budgets_bookId ON budgets (bookId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_rules_bookId ON rules (bookId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_rules_nextDate ON rules (nextDate)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_plans_bookId ON plans (bookId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_plans_day ON plans (day)")
                    }
                }, object : Migration(5, 6) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // 七张表补 updatedAt 列
                        db.execSQL("ALTER TABLE books ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                        db.execSQL("ALTER TABLE accounts ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                        db.execSQL("ALTER TABLE categories ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                        db.execSQL("ALTER TABLE entries ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                        db.execSQL("ALTER TABLE budgets ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                        db.execSQL("ALTER TABLE rules ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                        db.execSQL("ALTER TABLE plans ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                    }
                }, object : Migration(6, 7) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // Existing entries get 0 for locked.
                        db.execSQL("ALTER TABLE entries ADD COLUMN locked INTEGER NOT NULL DEFAULT 0")
                    }
                })
                .build()
                .also { instance = it }
        }
    }
}
