/*
 * Talks to a remote sync service over HTTP with JSON bodies. The identity calls return an
 * AccountCard built by card, while pull and push move a SyncBundle of seven record lists. Every
 * request goes through call: open, an optional body write, read, then JSON parsing. That path
 * blocks, so each public function runs it inside withContext(Dispatchers.IO). Non-2xx responses
 * throw from read; lookup and sendCode catch that, and the other functions let it propagate.
 */
package com.velvenia.ledger

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 云同步客户端：直接和 sync 服务通信。 */
object Sync {
  /** 服务器地址：JVM 系统属性 ledger.sync 给的地址，没给就用默认地址；每次用时现读。 */
  val BASE: String get() = System.getProperty("ledger.sync") ?: "https://203.0.113.10/yj"

  /**
   * The URL is built from BASE on every call, so a changed ledger.sync property applies from the
   * next request. Timeouts are in milliseconds: 8 s to connect and 20 s to read. Output is enabled
   * only for non-GET methods, matching call, which writes a body only when one is given.
   */
  private fun open(path: String, method: String): HttpURLConnection {
    val conn = (URL("$BASE$path").openConnection() as HttpURLConnection)
    conn.requestMethod = method
    conn.connectTimeout = 8000
    conn.readTimeout = 20000
    conn.setRequestProperty("Accept", "application/json")
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doInput = true
    if (method != "GET") conn.doOutput = true
    return conn
  }

  /**
   * Reading responseCode sends the request if it has not gone out yet. A non-2xx status reads
   * errorStream, which can be null, hence the safe calls and orEmpty. It then throws via error()
   * with the server text, or with a fallback when that is blank; for example, a 503 with an empty
   * body gives a message ending in (503).
   */
  private fun read(conn: HttpURLConnection): String {
    val code = conn.responseCode
    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
      ?.reader()?.readText().orEmpty()
    if (code !in 200..299) error(text.ifBlank { "服务器没有响应（$code）" })
    return text
  }

  /**
   * The body is written and its stream closed by use before read asks for the response. A blank
   * 2xx body becomes an empty JSONObject, so card and parseBundle fall back to their defaults. A
   * body that is not JSON makes the JSONObject constructor throw.
   */
  private fun call(path: String, body: JSONObject? = null, method: String = "POST"): JSONObject {
    val conn = open(path, method)
    if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
    val text = read(conn)
    return if (text.isBlank()) JSONObject() else JSONObject(text)
  }

  // ---- 身份 ----

  /** 新建一个账户卡，名字只是称呼，凭据是服务器发的 id。 */
  suspend fun register(name: String): AccountCard = withContext(Dispatchers.IO) {
    // Any request failure propagates as an exception. The id in the returned card is what login
    // and lookup later take.
    card(call("/v1/account/register", JSONObject().put("name", name)))
  }

  /** 拿 id 取回账户卡，请求失败会抛错。*/
  suspend fun login(id: String): AccountCard = withContext(Dispatchers.IO) {
    card(call("/v1/account/login", JSONObject().put("id", id)))
  }

  /** 按 id 查账户卡：查不到或出错就是 null。 */
  suspend fun lookup(id: String): AccountCard? = withContext(Dispatchers.IO) {
    // Network errors, non-2xx statuses and bad JSON all end in null, so callers see a missing
    // account and a failed request the same way.
    try {
      // 路径段里空格要写成 %20
      val safeId = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
      card(call("/v1/account/$safeId", method = "GET"))
    } catch (_: Exception) { null }
  }

  /** 改称呼，写进服务器。 */
  suspend fun updateProfile(id: String, name: String): AccountCard =
    withContext(Dispatchers.IO) {
      // The card is built from the server's response, not from the name passed in.
      card(
        call(
          "/v1/account/profile",
          JSONObject().put("id", id).put("name", name)
        )
      )
    }

  /** 给手机号发验证码。 */
  suspend fun sendCode(phone: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // The response body is ignored; success depends only on call not throwing, and it pairs true
    // with an empty string.
    try {
      call("/v1/phone/send", JSONObject().put("phone", phone))
      true to ""
    } catch (e: Exception) {
      // 失败时报异常信息，空的就用默认提示。
      false to (e.message?.ifBlank { null } ?: "验证码没有发出去")
    }
  }

  /** 用手机号和验证码换回账户卡。*/
  suspend fun verifyPhone(phone: String, code: String): AccountCard =
    withContext(Dispatchers.IO) {
      card(
        call(
          "/v1/phone/verify",
          JSONObject().put("phone", phone).put("code", code)
        )
      )
    }

  /**
   * Missing fields become empty strings, except name, which gets the fixed default. An empty
   * object from call therefore yields a card whose id is empty.
   */
  private fun card(j: JSONObject) = AccountCard(
    id = j.optString("id"),
    name = j.optString("name", "一建用户"),
    gender = j.optString("gender"),
    phone = j.optString("phone"),
    avatarKey = j.optString("avatarKey"),
    bookId = j.optString("bookId")
  )

  // ---- 同步 ----

  suspend fun pull(accountId: String, bookId: String, since: Long): SyncBundle =
    withContext(Dispatchers.IO) {
      // Both ids are form-encoded so that & or = inside them cannot split the query string. since
      // is sent as a plain number.
      val book = URLEncoder.encode(bookId, "UTF-8")
      val account = URLEncoder.encode(accountId, "UTF-8")
      val j = call("/v1/sync?since=$since&bookId=$book&id=$account", method = "GET")
      parseBundle(j)
    }

  /**
   * The whole bundle goes out in one POST. The result is the server's serverTime, or the local
   * clock when the response lacks that field, as with an empty 2xx body.
   */
  suspend fun push(accountId: String, bookId: String, b: SyncBundle): Long =
    withContext(Dispatchers.IO) {
      val j = JSONObject()
        .put("id", accountId)
        .put("bookId", bookId)
        .put("books", books(b.books))
        .put("accounts", accounts(b.accounts))
        .put("categories", categories(b.categories))
        .put("entries", entries(b.entries))
        .put("budgets", budgets(b.budgets))
        .put("rules", rules(b.rules))
        .put("plans", plans(b.plans))
      call("/v1/sync", j).optLong("serverTime", System.currentTimeMillis())
    }

  /**
   * This and the following serializers write one object per item, using the same keys that
   * parseBundle reads back, so a renamed key must change on both sides.
   */
  private fun books(list: List<SyncBook>): JSONArray = JSONArray().also { arr ->
    list.forEach { b ->
      arr.put(
        JSONObject().put("id", b.id).put("name", b.name).put("createdAt", b.createdAt)
          .put("shareId", b.shareId).put("ownerId", b.ownerId)
          .put("partnerId", b.partnerId).put("updatedAt", b.updatedAt)
          .put("deleted", b.deleted)
      )
    }
  }

  private fun accounts(list: List<SyncAccount>): JSONArray = JSONArray().also { arr ->
    list.forEach { a ->
      arr.put(
        JSONObject().put("id", a.id).put("bookId", a.bookId).put("name", a.name)
          .put("kind", a.kind).put("openingCents", a.openingCents).put("sort", a.sort)
          .put("archived", a.archived).put("updatedAt", a.updatedAt)
          .put("deleted", a.deleted)
      )
    }
  }

  private fun categories(list: List<SyncCategory>): JSONArray = JSONArray().also { arr ->
    list.forEach { c ->
      arr.put(
        JSONObject().put("id", c.id).put("bookId", c.bookId).put("name", c.name)
          .put("flow", c.flow).put("symbol", c.symbol).put("color", c.color)
          .put("sort", c.sort).put("archived", c.archived).put("updatedAt", c.updatedAt)
          .put("deleted", c.deleted)
      )
    }
  }

  /**
   * imageKeys goes out as a nested JSON array, and parseBundle rebuilds the list from it element
   * by element.
   */
  private fun entries(list: List<SyncEntry>): JSONArray = JSONArray().also { arr ->
    list.forEach { e ->
      arr.put(
        JSONObject().put("id", e.id).put("bookId", e.bookId).put("flow", e.flow)
          .put("cents", e.cents).put("happenedAt", e.happenedAt)
          .put("note", e.note).put("payee", e.payee)
          .put("accountId", e.accountId).put("categoryId", e.categoryId)
          .put("imageKeys", JSONArray(e.imageKeys))
          .put("feeCents", e.feeCents).put("toAccountId", e.toAccountId)
          .put("member", e.member)
          .put("updatedAt", e.updatedAt).put("deleted", e.deleted)
      )
    }
  }

  private fun budgets(list: List<SyncBudget>): JSONArray = JSONArray().also { arr ->
    list.forEach { x ->
      arr.put(
        JSONObject().put("id", x.id).put("bookId", x.bookId).put("year", x.year)
          .put("month", x.month).put("categoryId", x.categoryId)
          .put("cents", x.cents).put("updatedAt", x.updatedAt).put("deleted", x.deleted)
      )
    }
  }

  /**
   * When reading rules back, parseBundle defaults enabled to true and cycle to monthly if they are
   * absent, so such a rule stays active.
   */
  private fun rules(list: List<SyncRule>): JSONArray = JSONArray().also { arr ->
    list.forEach { r ->
      arr.put(
        JSONObject().put("id", r.id).put("bookId", r.bookId).put("flow", r.flow)
          .put("cents", r.cents).put("note", r.note).put("payee", r.payee)
          .put("accountId", r.accountId).put("categoryId", r.categoryId)
          .put("cycle", r.cycle).put("nextDate", r.nextDate).put("enabled", r.enabled)
          .put("updatedAt", r.updatedAt).put("deleted", r.deleted)
      )
    }
  }

  private fun plans(list: List<SyncPlan>): JSONArray = JSONArray().also { arr ->
    list.forEach { p ->
      arr.put(
        JSONObject().put("id", p.id).put("bookId", p.bookId).put("day", p.day)
          .put("note", p.note).put("cents", p.cents)
          .put("updatedAt", p.updatedAt).put("deleted", p.deleted)
      )
    }
  }

  /**
   * An absent or non-array key gives an empty array, so a response without a list yields an empty
   * list instead of an error.
   */
  private fun JSONObject.arr(name: String): JSONArray = optJSONArray(name) ?: JSONArray()

  /**
   * Every record must have an id, because getString throws when it is missing and that fails the
   * whole pull. Other fields use optX defaults: 0, false, an empty string, or the shown kind and
   * flow values.
   */
  private fun parseBundle(j: JSONObject): SyncBundle {
    val books = j.arr("books")
    val accounts = j.arr("accounts")
    val categories = j.arr("categories")
    val entries = j.arr("entries")
    val budgets = j.arr("budgets")
    val rules = j.arr("rules")
    val plans = j.arr("plans")
    return SyncBundle(
      books = (0 until books.length()).map { i ->
        books.getJSONObject(i).let { o ->
          SyncBook(
            o.getString("id"), o.optString("name"), o.optLong("createdAt"),
            o.optString("shareId"), o.optString("ownerId"), o.optString("partnerId"),
            o.optLong("updatedAt"), o.optBoolean("deleted")
          )
        }
      },
      accounts = (0 until accounts.length()).map { i ->
        accounts.getJSONObject(i).let { o ->
          SyncAccount(
            o.getString("id"), o.optString("bookId"), o.optString("name"),
            o.optString("kind", "cash"), o.optLong("openingCents"),
            o.optInt("sort"), o.optBoolean("archived"),
            o.optLong("updatedAt"), o.optBoolean("deleted")
          )
        }
      },
      categories = (0 until categories.length()).map { i ->
        categories.getJSONObject(i).let { o ->
          SyncCategory(
            o.getString("id"), o.optString("bookId"), o.optString("name"),
            o.optString("flow", "expense"), o.optString("symbol"),
            o.optString("color"), o.optInt("sort"), o.optBoolean("archived"),
            o.optLong("updatedAt"), o.optBoolean("deleted")
          )
        }
      },
      entries = (0 until entries.length()).map { i ->
        entries.getJSONObject(i).let { o ->
          val imgs = o.optJSONArray("imageKeys") ?: JSONArray()
          // Arguments are positional and must follow SyncEntry's constructor order. A missing
          // imageKeys array gives an empty list.
          SyncEntry(
            o.getString("id"), o.optString("bookId"), o.optString("flow", "expense"),
            o.optLong("cents"), o.optLong("happenedAt"), o.optString("note"),
            o.optString("payee"),
            o.optString("accountId"), o.optString("categoryId"),
            (0 until imgs.length()).map { j -> imgs.getString(j) },
            o.optLong("feeCents"), o.optString("toAccountId"), o.optString("member"),
            o.optLong("updatedAt"), o.optBoolean("deleted")
          )
        }
      },
      budgets = (0 until budgets.length()).map { i ->
        budgets.getJSONObject(i).let { o ->
          SyncBudget(
            o.getString("id"), o.optString("bookId"), o.optInt("year"), o.optInt("month"),
            o.optString("categoryId"), o.optLong("cents"),
            o.optLong("updatedAt"), o.optBoolean("deleted")
          )
        }
      },
      rules = (0 until rules.length()).map { i ->
        rules.getJSONObject(i).let { o ->
          SyncRule(
            o.getString("id"), o.optString("bookId"), o.optString("flow", "expense"),
            o.optLong("cents"), o.optString("note"), o.optString("payee"),
            o.optString("accountId"), o.optString("categoryId"),
            o.optString("cycle", "monthly"), o.optLong("nextDate"),
            o.optBoolean("enabled", true), o.optLong("updatedAt"), o.optBoolean("deleted")
          )
        }
      },
      plans = (0 until plans.length()).map { i ->
        plans.getJSONObject(i).let { o ->
          SyncPlan(
            o.getString("id"), o.optString("bookId"), o.optLong("day"), o.optString("note"),
            o.optLong("cents"), o.optLong("updatedAt"), o.optBoolean("deleted")
          )
        }
      }
    )
  }
}
