/*
 * Keeps the app's saved settings, per-account profile data and reward counters in one private
 * SharedPreferences file, read and written through small getter and setter pairs. Several keys are
 * suffixed with the current userId or a bookId, so setUserId has to run before per-account reads
 * such as gender, phone or myMember return that account's values. The points methods work
 * together: checkIn, claimPhonePoints and claimEntryPoint add points, takePoints gates the buy and
 * unlock methods, and the flags those purchases arm are used up by the next checkIn or
 * claimEntryPoint. Membership time is extended through grantVipDays, and refresh and isVip clear
 * it once vipUntil is earlier than dayKey().
 */
package com.velvenia.ledger

import android.content.Context

object Prefs {
    /**
     * Each accessor looks the file up by name. Android returns the same cached instance each time,
     * and apply() updates memory at once while writing to disk in the background, so a read
     * straight after a write already sees the new value.
     */
    private fun sp(context: Context) =
        context.getSharedPreferences("dolphin", Context.MODE_PRIVATE)

    /**
     * An empty string means no book or account is selected. The per-account methods below treat a
     * blank userId as having no account.
     */
    fun bookId(context: Context): String = sp(context).getString("bookId", "") ?: ""
    fun setBookId(context: Context, id: String) {
        sp(context).edit().putString("bookId", id).apply()
    }

    fun userId(context: Context): String = sp(context).getString("userId", "") ?: ""
    fun setUserId(context: Context, id: String) {
        sp(context).edit().putString("userId", id).apply()
    }

    /**
     * Each account is stored as one line holding an id and a name separated by a tab. A line with
     * fewer than two fields, or with a blank id, is dropped, so an empty stored value gives an
     * empty list. Any fields after the second are ignored.
     */
    fun users(context: Context): List<Pair<String, String>> {
        val raw = sp(context).getString("users", "") ?: ""
        return raw.split("\n").mapNotNull { line ->
            val parts = line.split("\t")
            if (parts.size >= 2 && parts[0].isNotBlank()) parts[0] to parts[1] else null
        }
    }

    fun addUser(context: Context, id: String, name: String) {
        // Tabs and newlines would break the line format, so they become spaces, and a blank name
        // falls back to the default name.
        val clean = name.replace("\t", " ").replace("\n", " ")
            .ifBlank { "一建用户" }
        // Any entry with the same id is removed first. This keeps ids unique and moves a re-added
        // account to the end: [(a,x),(b,y)] plus (a,z) gives [(b,y),(a,z)].
        val list = users(context).filter { it.first != id } + (id to clean)
        replaceUsers(context, list)
    }

    fun replaceUsers(context: Context, people: List<Pair<String, String>>) {
        // Rebuilds the whole stored text from the given list. Blank ids are dropped and names are
        // cleaned the same way addUser cleans them, so callers can pass raw pairs.
        val text = people
            .filter { it.first.isNotBlank() }
            .joinToString("\n") {
                var name = it.second.replace("\t", " ").replace("\n", " ")
                name = name.ifBlank { "一建用户" }
                "${it.first}\t$name"
            }
        sp(context).edit().putString("users", text).apply()
    }

    fun themeId(context: Context): String = sp(context).getString("themeId", "sea") ?: "sea"
    fun setThemeId(context: Context, id: String) {
        sp(context).edit().putString("themeId", id).apply()
    }

    fun themePhoto(context: Context): String =
        sp(context).getString("themePhoto", "") ?: ""
    fun setThemePhoto(context: Context, path: String) {
        sp(context).edit().putString("themePhoto", path).apply()
    }

    fun themeSkin(context: Context): String =
        sp(context).getString("themeSkin", "") ?: ""
    fun setThemeSkin(context: Context, id: String) {
        sp(context).edit().putString("themeSkin", id).apply()
    }

    fun themeDepth(context: Context): Int =
        sp(context).getInt("themeDepth", 22)
    fun setThemeDepth(context: Context, value: Int) {
        // Values outside 8..100 are clamped before saving, so 5 is stored as 8 and 150 as 100. The
        // getter returns 22 until a value is set.
        sp(context).edit().putInt("themeDepth", value.coerceIn(8, 100)).apply()
    }

    fun name(context: Context): String =
        sp(context).getString("displayName", "一建用户") ?: "一建用户"
    fun setName(context: Context, value: String) {
        sp(context).edit().putString("displayName", value).apply()
    }
    fun points(context: Context): Int = sp(context).getInt("points", 0)
    fun setPoints(context: Context, value: Int) {
        sp(context).edit().putInt("points", value).apply()
    }
    fun streak(context: Context): Int = sp(context).getInt("checkStreak", 0)
    fun lastCheck(context: Context): String =
        sp(context).getString("lastCheckDay", "") ?: ""
    fun monthStart(context: Context): Int = sp(context).getInt("monthStartDay", 1)
    fun setMonthStart(context: Context, value: Int) {
        sp(context).edit().putInt("monthStartDay", value).apply()
    }

    fun lockOn(context: Context): Boolean = sp(context).getBoolean("appLockOn", false)
    fun setLock(context: Context, value: Boolean) {
        sp(context).edit().putBoolean("appLockOn", value).apply()
    }
    fun pin(context: Context): String = sp(context).getString("pin", "") ?: ""
    fun setPin(context: Context, value: String) {
        sp(context).edit().putString("pin", value).apply()
    }
    fun promoDay(context: Context): String = sp(context).getString("lastPromoDay", "") ?: ""
    fun setPromoDay(context: Context, value: String) {
        sp(context).edit().putString("lastPromoDay", value).apply()
    }

    fun vipPlan(context: Context): String = sp(context).getString("vipPlan", "") ?: ""
    fun vipUntil(context: Context): String = sp(context).getString("vipUntil", "") ?: ""

    fun avatar(context: Context): String = sp(context).getString("avatarPath", "") ?: ""
    // 换头像顺手把它存到这个账号名下，下次再登回来还是这张
    fun setAvatar(context: Context, value: String) {
        // The path is written both as the active avatar and under avatar_<userId> in one edit, so
        // useAvatar can restore it later. With no account, only the active slot changes.
        val edit = sp(context).edit().putString("avatarPath", value)
        val id = userId(context)
        if (id.isNotBlank()) edit.putString("avatar_$id", value)
        edit.apply()
    }
    // 这个账号还没记过头像，就把手上现在那张记到它名下
    fun stashAvatar(context: Context) {
        val id = userId(context)
        // contains() is used instead of a blank check, so an account that already has an entry,
        // even an empty one, is not overwritten.
        if (id.isNotBlank() && !sp(context).contains("avatar_$id")) {
            sp(context).edit().putString("avatar_$id", avatar(context)).apply()
        }
    }
    // 换上这个账号自己那张头像
    fun useAvatar(context: Context, id: String) {
        // If the account has no stored avatar, the active path becomes an empty string instead of
        // keeping the previous account's picture.
        sp(context).edit()
            .putString("avatarPath", sp(context).getString("avatar_$id", "") ?: "")
            .apply()
    }
    fun gender(context: Context): String {
        val id = userId(context)
        // Without an account there is no key to read, so an empty string comes back. setGender and
        // setPhone likewise skip the write.
        if (id.isBlank()) return ""
        return sp(context).getString("gender_$id", "") ?: ""
    }
    fun setGender(context: Context, value: String) {
        val id = userId(context)
        // 性别按账号各存一份
        if (id.isNotBlank()) {
            sp(context).edit().putString("gender_$id", value).apply()
        }
    }
    // 手机号按账号各存一份，只留数字，最多 11 位
    fun phone(context: Context): String {
        val id = userId(context)
        if (id.isBlank()) return ""
        return sp(context).getString("phone_$id", "") ?: ""
    }
    fun setPhone(context: Context, value: String) {
        val id = userId(context)
        if (id.isNotBlank()) {
            // Only digits are kept, and the result is cut to 11 characters, so "12-34 5" is stored
            // as "12345".
            sp(context).edit()
                .putString("phone_$id", value.filter { it.isDigit() }.take(11))
                .apply()
        }
    }

    fun mateOn(context: Context): Boolean = sp(context).getBoolean("mateOn", false)
    fun setMateOn(context: Context, value: Boolean) {
        sp(context).edit().putBoolean("mateOn", value).apply()
    }
    fun mateId(context: Context): String =
        sp(context).getString("mateId", "jin") ?: "jin"
    fun setMateId(context: Context, id: String) {
        sp(context).edit().putString("mateId", id).apply()
    }
    // 每个小伙伴悄悄记住自己的款式，谁也不抢别人的
    fun mateSkin(context: Context, id: String): String =
        sp(context).getString("mateSkin_$id", "daily") ?: "daily"
    fun setMateSkin(context: Context, id: String, skin: String) {
        sp(context).edit().putString("mateSkin_$id", skin).apply()
    }

    // 小伙伴落脚哪边、停在多高，用户自己摆过就记住
    fun mateRight(context: Context): Boolean = sp(context).getBoolean("mateRight", true)
    fun mateY(context: Context): Float = sp(context).getFloat("mateY", 0.22f)
    fun setMateSpot(context: Context, right: Boolean, y: Float) {
        // y is clamped to 0.06..0.78, so a position dragged outside that band is saved at its
        // nearest edge. The side flag is written in the same edit.
        sp(context).edit()
            .putBoolean("mateRight", right)
            .putFloat("mateY", y.coerceIn(0.06f, 0.78f))
            .apply()
    }

    // 默认都打开
    fun coinSound(context: Context): Boolean = sp(context).getBoolean("coinSound", true)
    fun setCoinSound(context: Context, value: Boolean) {
        sp(context).edit().putBoolean("coinSound", value).apply()
    }
    fun hapticOn(context: Context): Boolean = sp(context).getBoolean("hapticOn", true)
    fun setHaptic(context: Context, value: Boolean) {
        sp(context).edit().putBoolean("hapticOn", value).apply()
    }

    fun notifyAsked(context: Context): Boolean = sp(context).getBoolean("notifyAsked", false)
    fun setNotifyAsked(context: Context) {
        sp(context).edit().putBoolean("notifyAsked", true).apply()
    }
    fun consentOn(context: Context): Boolean = sp(context).getBoolean("consentAccepted", false)
    fun setConsentOn(context: Context) {
        sp(context).edit().putBoolean("consentAccepted", true).apply()
    }

    // 云端默认不开
    fun cloudOn(context: Context): Boolean = sp(context).getBoolean("cloudOn", false)
    fun setCloudOn(context: Context, value: Boolean) {
        sp(context).edit().putBoolean("cloudOn", value).apply()
    }
    // 最近一次和服务器对上话的时间（毫秒，0 = 从没同步过）
    fun lastSync(context: Context): Long = sp(context).getLong("lastSyncAt", 0L)
    fun setLastSync(context: Context, value: Long) {
        sp(context).edit().putLong("lastSyncAt", value).apply()
    }
    // 同步状态的说明文字
    fun syncNote(context: Context): String = sp(context).getString("syncNote", "") ?: ""
    fun setSyncNote(context: Context, value: String) {
        sp(context).edit().putString("syncNote", value).apply()
    }

    // 进入次数，每次加一并返回新的次数
    fun enterCount(context: Context): Int = sp(context).getInt("enterCount", 0)
    /**
     * Reads, adds one and writes in a single call. On a first launch it reads 0, then stores and
     * returns 1.
     */
    fun bumpEnter(context: Context): Int {
        val next = enterCount(context) + 1
        sp(context).edit().putInt("enterCount", next).apply()
        return next
    }

    // 上次问过要不要开提醒的日子
    fun remindDay(context: Context): String =
        sp(context).getString("remindDay", "") ?: ""
    fun setRemindDay(context: Context, value: String) {
        sp(context).edit().putString("remindDay", value).apply()
    }

    // 每本账本记住自己的默认账户
    fun defaultAccount(context: Context, bookId: String): String =
        sp(context).getString("defaultAcc_$bookId", "") ?: ""
    fun setDefaultAccount(context: Context, bookId: String, id: String) {
        sp(context).edit().putString("defaultAcc_$bookId", id).apply()
    }

    // 个性化广告，默认关
    fun personalAds(context: Context): Boolean = sp(context).getBoolean("personalAds", false)
    fun setPersonalAds(context: Context, value: Boolean) {
        sp(context).edit().putBoolean("personalAds", value).apply()
    }

    // 一起记账的人按本账本存，谁在这本账里都是单独一份名单
    fun members(context: Context, bookId: String): List<String> =
        (sp(context).getString("members_$bookId", "我") ?: "我")
            .split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf("我") }
    /**
     * Names are trimmed, and blanks and duplicates are removed. An empty result becomes the single
     * default member, which matches members(), so a book always lists at least one name.
     */
    fun setMembers(context: Context, bookId: String, names: List<String>) {
        val clean = names.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            .ifEmpty { listOf("我") }
        sp(context).edit().putString("members_$bookId", clean.joinToString("\n")).apply()
    }
    // 这本账里哪一个是我，按账号和账本各记一份，换个账本不串台
    fun myMember(context: Context, bookId: String): String {
        val saved = sp(context).getString("me_${userId(context)}_$bookId", "") ?: ""
        // A blank saved value falls back to the book's first member, so in a new book "me" is
        // whoever is listed first.
        return saved.ifBlank { members(context, bookId).firstOrNull() ?: "我" }
    }
    fun setMyMember(context: Context, bookId: String, name: String) {
        sp(context).edit()
            .putString("me_${userId(context)}_$bookId", name.trim()).apply()
    }

    fun lockMine(context: Context, bookId: String): Boolean =
        sp(context).getBoolean("lock_$bookId", false)
    fun setLockMine(context: Context, bookId: String, value: Boolean) {
        sp(context).edit().putBoolean("lock_$bookId", value).apply()
    }

    // 新的一条排最前，只留 20 条
    fun shareLog(context: Context): List<String> =
        (sp(context).getString("shareLog", "") ?: "").split("\n").filter { it.isNotBlank() }
    fun addShareLog(context: Context, line: String) {
        // The new line is put in front and the list is cut to 20, so the oldest entry drops off
        // when a 21st arrives. Blank lines are filtered out on read.
        val lines = listOf(line) + shareLog(context)
        sp(context).edit().putString("shareLog", lines.take(20).joinToString("\n")).apply()
    }

    fun refresh(context: Context) {
        val until = vipUntil(context)
        // vipUntil is compared with dayKey() as a string. An empty or smaller value switches vipOn
        // off, so later checks see the membership as ended.
        if (sp(context).getBoolean("vipOn", false) && (until.isEmpty() || until < dayKey())) {
            sp(context).edit().putBoolean("vipOn", false).apply()
        }
    }
    fun isVip(context: Context): Boolean {
        refresh(context)
        val until = vipUntil(context)
        // After refresh, membership counts only when the flag is set and vipUntil is non-empty and
        // not smaller than today's key, so a leftover flag alone never grants it.
        return sp(context).getBoolean("vipOn", false) && until.isNotEmpty() && until >= dayKey()
    }

    fun choosePlan(context: Context, id: String, days: Int) {
        // grantVipDays saves the plan as "invite". Writing the chosen id afterwards replaces that
        // value, so these two steps must stay in this order.
        grantVipDays(context, days)
        sp(context).edit().putString("vipPlan", id).apply()
    }

    fun checkIn(context: Context): Boolean {
        val today = dayKey()
        // A second call on the same day returns false and changes nothing.
        if (lastCheck(context) == today) return false
        val cal = java.util.Calendar.getInstance()
        cal.add(java.util.Calendar.DAY_OF_YEAR, -1)
        val yesterday = dayKey(cal.timeInMillis)
        // missed is true for any earlier day other than yesterday, however long the gap. An empty
        // lastCheck is not counted as a miss.
        val missed = lastCheck(context).isNotEmpty() && lastCheck(context) != yesterday
        val shield = sp(context).getBoolean("streakShield", false)
        // Example: the last check was three days ago and a shield is armed, so missed and
        // continued are both true, a streak of 4 becomes 5, and the shield is cleared. With no
        // shield the streak restarts at 1, as it does on a first check-in.
        val continued = lastCheck(context) == yesterday || (shield && missed)
        val next = if (continued) streak(context) + 1 else 1
        // An armed bonus raises this check-in's reward from 10 to 20 points and is cleared in the
        // same edit. The shield stays armed only when there was no gap for it to cover.
        val bonus = sp(context).getBoolean("bonusNext", false)
        sp(context).edit()
            .putInt("checkStreak", next)
            .putString("lastCheckDay", today)
            .putInt("points", points(context) + if (bonus) 20 else 10)
            .putBoolean("bonusNext", false)
            .putBoolean("streakShield", shield && !missed) // 护住一次就用掉
            .apply()
        return true
    }

    private fun takePoints(context: Context, cost: Int): Boolean {
        // The balance is checked before subtracting, so this path never takes points below zero.
        // Callers rely on the returned Boolean to decide whether to grant the item.
        if (points(context) < cost) return false
        sp(context).edit().putInt("points", points(context) - cost).apply()
        return true
    }

    // 兑换成功返回空串，积分不够就返回一句提示
    fun colorOn(context: Context): Boolean = sp(context).getBoolean("colorOn", false)
    fun unlockColor(context: Context): String {
        // If colour is already unlocked, success is returned without charging. Otherwise 40 points
        // are taken and the flag is set.
        if (colorOn(context)) return ""
        return if (takePoints(context, 40)) {
            sp(context).edit().putBoolean("colorOn", true).apply()
            ""
        } else {
            "积分不够，更改颜色需要 40 积分"
        }
    }

    fun buyBonus(context: Context): String {
        // Only one bonus can be held at a time. A second purchase before checkIn uses it is
        // refused without charging; buyShield and buyEntryBoost follow the same rule.
        if (sp(context).getBoolean("bonusNext", false)) return "已经有一次加倍，先去签到"
        return if (takePoints(context, 20)) {
            sp(context).edit().putBoolean("bonusNext", true).apply()
            ""
        } else {
            "积分不够，签到加倍需要 20 积分"
        }
    }

    fun buyShield(context: Context): String {
        if (sp(context).getBoolean("streakShield", false)) return "连续保护还在，先用掉"
        return if (takePoints(context, 35)) {
            sp(context).edit().putBoolean("streakShield", true).apply()
            ""
        } else "积分不够，连续保护需要 35 积分"
    }

    /**
     * One day costs 80 points and seven days cost 360. Both go through grantVipDays, so the days
     * are added after an active membership's end day.
     */
    fun buyVipDay(context: Context): String =
        if (takePoints(context, 80)) { grantVipDays(context, 1); "" }
        else "积分不够，一日会员需要 80 积分"

    fun buyVipWeek(context: Context): String =
        if (takePoints(context, 360)) { grantVipDays(context, 7); "" }
        else "积分不够，七天会员需要 360 积分"

    fun buyEntryBoost(context: Context): String {
        if (sp(context).getBoolean("entryBoost", false)) return "记账加码还在，先去领取今天的记账积分"
        return if (takePoints(context, 15)) {
            sp(context).edit().putBoolean("entryBoost", true).apply()
            ""
        } else "积分不够，记账加码需要 15 积分"
    }
    fun entryBoostArmed(context: Context): Boolean =
        sp(context).getBoolean("entryBoost", false)

    fun bonusArmed(context: Context): Boolean =
        sp(context).getBoolean("bonusNext", false)
    fun shieldArmed(context: Context): Boolean =
        sp(context).getBoolean("streakShield", false)

    fun grantVipDays(context: Context, days: Int) {
        val cal = java.util.Calendar.getInstance()
        val until = vipUntil(context)
        // While membership is active and vipUntil splits on "-" into three parts, the calendar is
        // moved to that end day, so the new days follow it. Otherwise counting starts from now. A
        // part that fails to parse falls back to the current year, or to 1 for month and day.
        if (isVip(context) && until.length >= 10) {
            val parts = until.split("-")
            if (parts.size == 3) {
                cal.set(java.util.Calendar.YEAR, parts[0].toIntOrNull() ?: cal.get(java.util.Calendar.YEAR))
                cal.set(java.util.Calendar.MONTH, (parts[1].toIntOrNull() ?: 1) - 1)
                cal.set(java.util.Calendar.DAY_OF_MONTH, parts[2].toIntOrNull() ?: 1)
            }
        }
        cal.add(java.util.Calendar.DAY_OF_YEAR, days)
        // vipOn, the "invite" plan and the new end day are written together, whichever method
        // granted the days.
        sp(context).edit().putBoolean("vipOn", true).putString("vipPlan", "invite").putString("vipUntil", dayKey(cal.timeInMillis)).apply()
    }

    // 邀请成功加 7 天会员，同一对好友只算一次
    fun claimInvite(context: Context, raw: String): String {
        val friend = raw.trim()
        val me = userId(context)
        // The friend id must be exactly nine digits, must differ from the current account, and
        // must already be in users().
        if (friend.length != 9 || !friend.all { it.isDigit() }) return "账号是 9 位数字"
        if (friend == me) return "这是你自己的账号"
        if (users(context).none { it.first == friend }) {
            return "没有这个账号。让好友先在这台手机登录。"
        }
        // Sorting the two ids gives the same pair key whoever invites, since 222 and 111 both
        // produce "111-222". Each pair is therefore rewarded only once.
        val key = listOf(me, friend).sorted().joinToString("-")
        val done: MutableSet<String> =
            sp(context).getStringSet("invites", emptySet())?.toMutableSet() ?: mutableSetOf()
        if (key in done) return "这个好友已经邀请过了"
        done.add(key)
        sp(context).edit().putStringSet("invites", done).apply()
        grantVipDays(context, 7)
        return ""
    }

    // 记下的邀请里有自己账号的那几对
    fun inviteCount(context: Context): Int {
        val me = userId(context)
        val done = sp(context).getStringSet("invites", emptySet()) ?: emptySet()
        // Counts the recorded pairs whose parts include the current id. With no account it returns
        // 0.
        return if (me.isBlank()) 0 else done.count { me in it.split("-") }
    }

    // 绑手机号送 5 分，每个账号只领一次
    fun claimPhonePoints(context: Context): String {
        // Needs a saved phone of at least 11 characters, and setPhone caps the number at 11
        // digits. The reward flag is keyed by account, so each account can claim the 5 points
        // once.
        if (phone(context).length < 11) return "先填写 11 位手机号"
        val id = userId(context)
        if (sp(context).getBoolean("phonePoints_$id", false)) return "已经领过了"
        sp(context).edit()
            .putBoolean("phonePoints_$id", true)
            .putInt("points", points(context) + 5)
            .apply()
        return ""
    }
    fun phonePointsTaken(context: Context): Boolean =
        sp(context).getBoolean("phonePoints_${userId(context)}", false)

    // 今天记了账就能领 1 分，每个账号每天一次
    fun claimEntryPoint(context: Context, wroteToday: Boolean): String {
        if (!wroteToday) return "今天还没记账"
        // The key combines the account and the day, so each account can claim once per day.
        val key = "entryPoint_${userId(context)}_${dayKey()}"
        if (sp(context).getBoolean(key, false)) return "今天已经领过"
        // 记账加码在身，这次给 5 分，用完就没
        val boost = sp(context).getBoolean("entryBoost", false)
        // The boost flag is cleared on every successful claim, whether or not it was armed.
        sp(context).edit()
            .putBoolean(key, true)
            .putBoolean("entryBoost", false)
            .putInt("points", points(context) + if (boost) 5 else 1)
            .apply()
        return ""
    }
    fun entryPointTaken(context: Context): Boolean =
        sp(context).getBoolean("entryPoint_${userId(context)}_${dayKey()}", false)

    // 补签一次：只能补昨天，只补一天，手上要有 30 分
    fun makeupCheck(context: Context): String {
        // The checks run in this order: at least 30 points, some earlier check-in, none today,
        // none yesterday, and the last one exactly two days ago.
        if (points(context) < 30) return "积分不够，补一次需要 30 积分"
        if (lastCheck(context).isEmpty()) return "还没签过，先签今天"
        if (lastCheck(context) == dayKey()) return "今天已经签过了"
        val cal = java.util.Calendar.getInstance()
        cal.add(java.util.Calendar.DAY_OF_YEAR, -1)
        val yesterday = dayKey(cal.timeInMillis)
        if (lastCheck(context) == yesterday) return "没有漏签，不用补"
        cal.add(java.util.Calendar.DAY_OF_YEAR, -1)
        val before = dayKey(cal.timeInMillis)
        if (lastCheck(context) != before) return "漏了不止一天，补签接不上"
        // Example: last check two days ago, a streak of 3 and 50 points become last check
        // yesterday, a streak of 4 and 20 points. Today's checkIn then continues the streak.
        sp(context).edit()
            .putString("lastCheckDay", yesterday)
            .putInt("checkStreak", streak(context) + 1)
            .putInt("points", points(context) - 30)
            .apply()
        return ""
    }
}
