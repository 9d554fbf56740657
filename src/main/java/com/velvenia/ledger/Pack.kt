/*
 * Turns timestamps into UTC ISO8601 strings and back, builds JSON for a partner share package and
 * for a personal backup, and steps a recurring record's time forward by its cycle. Both JSON
 * builders replace account and category ids with their names and write each entry's time through
 * isoTime, so restoring rows needs parseIso and matching by name.
 */
package com.velvenia.ledger

import android.util.Base64
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** 时间统一格式化为 ISO8601 UTC。 */
fun isoTime(t: Long): String {
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    f.timeZone = TimeZone.getTimeZone("UTC")
    return f.format(Date(t))
}

/** 兼容解析：优先 ISO8601，回退到纯毫秒数字，都失败取当前。 */
fun parseIso(s: String): Long {
    // The patterns are tried in order: offset suffix, then with milliseconds, then a literal Z;
    // any parse failure is swallowed and the next pattern is tried.
    for (pat in listOf("yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
        try {
            val f = SimpleDateFormat(pat, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            f.parse(s)?.let { return it.time }
        } catch (e: Exception) {
        }
    }
    // Bad input never throws: text that is not a number yields the current time.
    return s.toLongOrNull() ?: System.currentTimeMillis()
}

/** 结对伙伴共享包的 JSON，entries 携带首张图片的 base64。 */
fun shareJson(
    book: Book,
    accounts: List<Account>,
    categories: List<Category>,
    entries: List<Entry>,
    members: List<String>,
): String {
    val acc = JSONArray(); accounts.forEach {
        acc.put(JSONObject().put("name", it.name).put("kind", it.kind).put("openingCents", it.openingCents).put("sort", it.sort))
    }
    val cats = JSONArray(); categories.forEach {
        cats.put(JSONObject().put("name", it.name).put("flow", it.flow).put("symbol", it.symbol).put("colorHex", it.color).put("sort", it.sort))
    }
    val rows = JSONArray(); entries.forEach { e ->
        val path = e.imagePath.split('\n').filter { it.isNotBlank() }.firstOrNull()
        // Only the first non-blank line of imagePath is sent; no path or a missing file yields an
        // empty image string.
        val img = path?.let { File(it) }?.takeIf { it.exists() }?.let { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) } ?: ""
        // Ids are resolved by linear search over the given lists, and an id with no match is
        // written as an empty name.
        rows.put(
            JSONObject().put("flow", e.flow).put("cents", e.cents).put("feeCents", e.feeCents).put("happenedAt", isoTime(e.happenedAt))
                .put("note", e.note).put("payee", e.payee)
                .put("account", accounts.firstOrNull { it.id == e.accountId }?.name ?: "")
                .put("toAccount", accounts.firstOrNull { it.id == e.toAccountId }?.name ?: "")
                .put("category", categories.firstOrNull { it.id == e.categoryId }?.name ?: "")
                .put("member", e.member).put("image", img)
        )
    }
    val mem = JSONArray(); members.forEach { mem.put(it) }
    // Members are written as plain strings, and the output is indented by two spaces.
    return JSONObject().put("shareID", book.shareId).put("bookName", book.name).put("members", mem)
        .put("accounts", acc).put("categories", cats).put("entries", rows).toString(2)
}

/** 个人备份 JSON（只含账本名与 entries，不含图片）。 */
fun backupJson(
    book: Book,
    accounts: List<Account>,
    categories: List<Category>,
    entries: List<Entry>,
): String {
    val rows = JSONArray(); entries.forEach { e ->
        rows.put(
            JSONObject().put("flow", e.flow).put("cents", e.cents).put("feeCents", e.feeCents).put("happenedAt", isoTime(e.happenedAt))
                .put("note", e.note).put("payee", e.payee)
                .put("account", accounts.firstOrNull { it.id == e.accountId }?.name ?: "")
                .put("toAccount", accounts.firstOrNull { it.id == e.toAccountId }?.name ?: "")
                .put("category", categories.firstOrNull { it.id == e.categoryId }?.name ?: "")
                .put("member", e.member)
        )
    }
    // Unlike shareJson, this writes no accounts, categories, members, images or share id.
    return JSONObject().put("bookName", book.name).put("entries", rows).toString(2)
}

/** 周期记录的下一次执行：在原时间点上按周期前推，未知周期按月。 */
fun advanceCycle(from: Long, cycle: String): Long {
    // Uses the default time zone, so a monthly step from 31 January lands on the last day of
    // February, and daily steps keep the local clock time.
    val c = Calendar.getInstance().apply { timeInMillis = from }
    when (cycle) {
        "daily" -> c.add(Calendar.DAY_OF_YEAR, 1)
        "weekly" -> c.add(Calendar.WEEK_OF_YEAR, 1)
        "yearly" -> c.add(Calendar.YEAR, 1)
        else -> c.add(Calendar.MONTH, 1)
    }
    return c.timeInMillis
}
