/*
 * Imports a shared ledger sent as JSON text. It reuses the local book whose shareId matches, or
 * creates one, then merges accounts, categories, members and entries into it. Accounts and
 * categories are kept as mutable in-memory lists, so items inserted earlier are found when entries
 * later look them up by name. An entry is skipped if any existing or just-added row passes sameAs.
 * Embedded receipt images are decoded into files, the merged book is selected, and a result
 * message goes to done.
 */
package com.velvenia.ledger

import android.app.Application
import android.util.Base64
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/// 对方发来共享账本的 JSON → 在本机找到或新建同步版副本，并入按名同步的科目/成员，补入不重复的记录。
/// 回调里是结果文案：放入了哪个账本、新记了几笔。
fun AppModel.receiveShare(text: String, done: (String) -> Unit) {
    viewModelScope.launch {
            try {
                val p = JSONObject(text)
                val shareID = p.optString("shareID")
                // optString returns "" for a missing key, so JSON without shareID is rejected
                // before anything is written.
                if (shareID.isEmpty()) {
                    done("这个文件不是共享账本")
                    return@launch
                }
                // 已有同一 shareID 的同步账本就并入它，没有才新建。
                var book = dao.bookList().firstOrNull { it.shareId == shareID }
                if (book == null) {
                    book = Book(
                        newId(),
                        p.optString("bookName").ifBlank { "共享账本" },
                        System.currentTimeMillis(),
                        shareID,
                        Prefs.userId(getApplication())
                    )
                    dao.insertBook(book)
                }

                // ── 按名并入科目 ──
                val accounts = dao.accountList(book.id).toMutableList()
                val aList = p.optJSONArray("accounts") ?: JSONArray()
                for (i in 0 until aList.length()) {
                    val o = aList.getJSONObject(i)
                    // Matching is by exact name only, so an incoming account whose name already
                    // exists keeps the local kind, opening balance and sort.
                    if (accounts.none { it.name == o.optString("name") }) {
                        val a = Account(
                            newId(), book.id, o.optString("name"), o.optString("kind", "other"),
                            o.optLong("openingCents"), o.optInt("sort")
                        )
                        dao.insertAccount(a)
                        accounts.add(a)
                    }
                }
                val categories = dao.categoryList(book.id).toMutableList()
                val cList = p.optJSONArray("categories") ?: JSONArray()
                for (i in 0 until cList.length()) {
                    val o = cList.getJSONObject(i)
                    // A category matches only when both name and flow agree, so "Food" as expense
                    // and "Food" as income become separate rows.
                    if (categories.none { it.name == o.optString("name") && it.flow == o.optString("flow") }) {
                        val c = Category(
                            newId(), book.id, o.optString("name"), o.optString("flow", "expense"),
                            o.optString("symbol", "ellipsis.circle"), o.optString("colorHex", "2F6FE8"),
                            o.optInt("sort")
                        )
                        dao.insertCategory(c)
                        categories.add(c)
                    }
                }
                p.optJSONArray("members")?.let { m ->
                    if (m.length() > 0) Prefs.setMembers(getApplication(), book.id, (0 until m.length()).map { j -> m.optString(j) })
                }

                // ── 补入 entries，避免同一份重复导入产生双份账 ──
                val existing = dao.entryList(book.id).toMutableList()
                val eList = p.optJSONArray("entries") ?: JSONArray()
                var added = 0
                for (i in 0 until eList.length()) {
                    val o = eList.getJSONObject(i)
                    // An entry whose account name matches no account is skipped, since every row
                    // needs an account id.
                    val acc = accounts.firstOrNull { it.name == o.optString("account") } ?: continue
                    val fl = o.optString("flow")
                    val cat = categories.firstOrNull { it.name == o.optString("category") && it.flow == fl }
                    // Transfers may lack a category and are stored with an empty category id; any
                    // other flow without a matching name-plus-flow category is dropped.
                    if (fl != "transfer" && cat == null) continue
                    val happened = parseIso(o.optString("happenedAt"))
                    val note = o.optString("note")
                    val payee = o.optString("payee")
                    val cents = o.optLong("cents")
                    // Re-importing the same file adds no entries.
                    if (existing.any { it.sameAs(fl, cents, happened, note, payee) }) continue
                    var path = ""
                    val b64 = o.optString("image")
                    if (b64.isNotBlank()) {
                        val name = "receipt-${newId()}.jpg"
                        val f = File(getApplication<Application>().filesDir, name)
                        // Base64.decode throws IllegalArgumentException on malformed input, which
                        // ends in the catch below.
                        f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
                        path = f.absolutePath
                    }
                    // The target account is also resolved by name, falling back to "" when
                    // toAccount is absent or unknown.
                    val row = Entry(
                        newId(), book.id, fl, cents, happened, note, payee,
                        acc.id, cat?.id ?: "", path, o.optLong("feeCents"),
                        accounts.firstOrNull { it.name == o.optString("toAccount") }?.id ?: "",
                        o.optString("member")
                    )
                    dao.insertEntry(row)
                    // Adding the new row to existing means a duplicate later in the same file is
                    // skipped too.
                    existing.add(row)
                    added++
                }
                // The merged book is selected before done runs, so it is already current when the
                // message is delivered.
                select(book.id)
                done("已放入「${book.name}」，新记入 $added 笔")
            } catch (e: Exception) {
                // Any exception from parsing, the database or file writing gives the same message,
                // and rows inserted before the failure are not removed here.
                done("这个文件不是共享账本")
            }
    }
}
