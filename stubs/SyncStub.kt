// A stand-in for the cloud server, written from the app's calls (Sync.kt, SyncBundle, the Sync* rows,
// AccountCard) and nothing else. It runs on the JDK's HttpServer and keeps everything in memory:
// accounts with 9-digit ids, phone sign-in (the 6-digit code is printed to stdout instead of sent by
// SMS), and per-book storage of every row kind, keeping per id the row with the newer updatedAt.
// Start it with main (a port as the argument, or a free one) and point the app at the printed address
// with the JVM system property ledger.sync.
package com.velvenia.ledger.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class SyncStub(port: Int = 0) {
    /** The row kinds of a sync bundle, as Sync names them in its JSON. */
    private val kinds = listOf("books", "accounts", "categories", "entries", "budgets", "rules", "plans")

    private class Row(val json: JSONObject, val changedAt: Long)
    private class Code(val code: String, val sentAt: Long)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val cards = mutableMapOf<String, JSONObject>()
    private val phones = mutableMapOf<String, String>()
    private val codes = mutableMapOf<String, Code>()
    /** bookId → kind → row id → row. */
    private val books = mutableMapOf<String, MutableMap<String, MutableMap<String, Row>>>()
    private var clock = 0L

    /** The address to give the app (ledger.sync): the paths below sit under /yj, as in Sync's own address. */
    val base: String get() = "http://127.0.0.1:${server.address.port}/yj"

    init { server.createContext("/yj/") { ex -> answer(ex) } }

    fun start(): SyncStub = apply { server.start() }
    fun stop() = server.stop(0)

    /** The code last sent to [phone], as printed. */
    @Synchronized fun codeFor(phone: String): String? = codes[phone]?.code

    /** The stored rows of one kind of one book (deleted ones too). */
    @Synchronized fun rows(bookId: String, kind: String): List<JSONObject> =
        books[bookId]?.get(kind)?.values?.map { it.json }.orEmpty()

    /** The stored account cards. */
    @Synchronized fun accounts(): List<JSONObject> = cards.values.toList()

    /** Server time: strictly increasing, so "changed after since" is exact. */
    private fun tick(): Long { clock = maxOf(System.currentTimeMillis(), clock + 1); return clock }

    private class Refusal(val status: Int, message: String) : Exception(message)

    @Synchronized private fun answer(ex: HttpExchange) {
        val (status, text) = try {
            val path = ex.requestURI.path.removePrefix("/yj")
            val body = ex.requestBody.reader().readText()
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            200 to when (ex.requestMethod + " " + path) {
                "POST /v1/account/register" -> register(json.optString("name")).toString()
                "POST /v1/account/login" -> card(json.optString("id")).toString()
                "POST /v1/account/profile" -> card(json.optString("id")).put("name", json.optString("name")).toString()
                "POST /v1/phone/send" -> send(json.optString("phone")).toString()
                "POST /v1/phone/verify" -> verify(json.optString("phone"), json.optString("code")).toString()
                "GET /v1/sync" -> pull(query(ex.requestURI.rawQuery)).toString()
                "POST /v1/sync" -> push(json).toString()
                else -> if (ex.requestMethod == "GET" && path.startsWith("/v1/account/")) {
                    card(path.removePrefix("/v1/account/")).toString()
                } else throw Refusal(404, "没有这个接口：${ex.requestMethod} $path")
            }
        } catch (e: Refusal) {
            e.status to e.message.orEmpty()
        } catch (e: Exception) {
            400 to "请求不对：${e.message}"
        }
        val type = if (status == 200) "application/json" else "text/plain"
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun card(id: String): JSONObject = cards[id] ?: throw Refusal(404, "没有这个云端账号：$id")

    private fun newCard(name: String, phone: String = ""): JSONObject {
        var id: String
        do { id = Random.nextInt(100_000_000, 1_000_000_000).toString() } while (id in cards)
        val card = JSONObject().put("id", id).put("name", name.ifBlank { "一建用户" }).put("gender", "")
            .put("phone", phone).put("avatarKey", "").put("bookId", "b$id")
        cards[id] = card
        return card
    }

    private fun register(name: String) = newCard(name)

    private fun send(phone: String): JSONObject {
        if (!phone.matches(Regex("1[0-9]{10}"))) throw Refusal(400, "手机号要 11 位数字")
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[phone] = Code(code, System.currentTimeMillis())
        println("验证码 $phone: $code")
        return JSONObject()
    }

    private fun verify(phone: String, code: String): JSONObject {
        val sent = codes[phone] ?: throw Refusal(400, "请先获取验证码")
        if (System.currentTimeMillis() - sent.sentAt > 5 * 60_000L) throw Refusal(400, "验证码已过期，请重新获取")
        if (sent.code != code.trim()) throw Refusal(400, "验证码不对")
        codes.remove(phone)
        val bound = phones[phone]?.let { cards[it] }
        return bound ?: newCard("用户" + phone.takeLast(4), phone).also { phones[phone] = it.getString("id") }
    }

    private fun pull(q: Map<String, String>): JSONObject {
        card(q["id"].orEmpty())
        val since = q["since"]?.toLongOrNull() ?: 0L
        val book = books[q["bookId"].orEmpty()].orEmpty()
        val out = JSONObject().put("serverTime", tick())
        kinds.forEach { kind ->
            out.put(kind, JSONArray(book[kind].orEmpty().values.filter { it.changedAt > since }.map { it.json }))
        }
        return out
    }

    private fun push(j: JSONObject): JSONObject {
        card(j.optString("id"))
        val bookId = j.optString("bookId").ifBlank { throw Refusal(400, "缺少 bookId") }
        val book = books.getOrPut(bookId) { mutableMapOf() }
        kinds.forEach { kind ->
            val rows = book.getOrPut(kind) { mutableMapOf() }
            val list = j.optJSONArray(kind) ?: JSONArray()
            for (i in 0 until list.length()) {
                val row = list.getJSONObject(i)
                val id = row.getString("id")
                val old = rows[id]
                if (old == null || row.optLong("updatedAt") > old.json.optLong("updatedAt")) rows[id] = Row(row, tick())
            }
        }
        return JSONObject().put("serverTime", tick())
    }
}

/** Starts the stand-in on the port given as the first argument (or a free one) and prints its address. */
fun main(args: Array<String>) {
    val stub = SyncStub(args.firstOrNull()?.toIntOrNull() ?: 0).start()
    println(stub.base)
    println("run the app with -Dledger.sync=${stub.base}")
    Thread.currentThread().join()
}
