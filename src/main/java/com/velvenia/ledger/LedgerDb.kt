/*
 * Shared helpers for ids, local-calendar dates, billing periods and account balances. period is
 * the core date helper: shiftMonth and periodTitle both work on its [start, end) range. All
 * calendar math uses the device's default time zone.
 */
package com.velvenia.ledger

import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * A random UUID string, unlike the nine-digit user ids from freshId.
 */
fun newId(): String = UUID.randomUUID().toString()

/**
 * Midnight of the same local day, with all time fields cleared.
 */
fun startOfDay(time: Long): Long = Calendar.getInstance().apply {
    timeInMillis = time
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** 某天的日期键（yyyy-MM-dd）。 */
fun dayKey(time: Long = System.currentTimeMillis()): String = Calendar.getInstance().apply { timeInMillis = time }.run {
    String.format(Locale.US, "%04d-%02d-%02d", get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))
}

/**
 * 一期账期 [起点, 终点)，按用户「每月第 N 天起算」推导。
 * N=1 即自然月（跟随日历）；N>1 则以 N 日为界（如从 25 号起算到次月 24 号）。
 */
fun period(anchor: Long, startDay: Int): Pair<Long, Long> {
    // Capped at 28 so every month has the start day; for example, 31 becomes 28.
    val n = startDay.coerceIn(1, 28)
    val c = Calendar.getInstance().apply { timeInMillis = anchor }
    val day = c.get(Calendar.DAY_OF_MONTH)
    c.set(Calendar.DAY_OF_MONTH, n)
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
    // With n = 25, an anchor of March 10 gives day 10 < 25, so the start moves back to February 25
    // and the end is March 25. An anchor of March 26 gives March 25 to April 25.
    if (day < n) c.add(Calendar.MONTH, -1)
    val start = c.timeInMillis
    c.add(Calendar.MONTH, 1)
    return start to c.timeInMillis
}

/** 锚点按月整体平移（翻月用），落在 startDay 锚上。 */
fun shiftMonth(anchor: Long, by: Int, startDay: Int): Long {
    // The anchor is first moved to its period start, so shifting always lands on the start day.
    // That also keeps a day like the 31st from overflowing into the next month.
    val (start, _) = period(anchor, startDay)
    return Calendar.getInstance().apply { timeInMillis = start; add(Calendar.MONTH, by) }.timeInMillis
}

/** 账期标题：自然月显示「YYYY年M月」，错位账期显示「M月d日 - M月d日」。 */
fun periodTitle(range: Pair<Long, Long>, startDay: Int): String {
    if (startDay <= 1) {
        val c = Calendar.getInstance().apply { timeInMillis = range.first }
        return "${c.get(Calendar.YEAR)}年${c.get(Calendar.MONTH) + 1}月"
    }
    // The end is exclusive, so one millisecond is taken off to show the last included day; March
    // 25 to April 25 is shown as 3月25日 - 4月24日.
    val s = Calendar.getInstance().apply { timeInMillis = range.first }; val e = Calendar.getInstance().apply { timeInMillis = range.second - 1 }
    return "${s.get(Calendar.MONTH) + 1}月${s.get(Calendar.DAY_OF_MONTH)}日 - " +
        "${e.get(Calendar.MONTH) + 1}月${e.get(Calendar.DAY_OF_MONTH)}日"
}

fun clock(time: Long): String = Calendar.getInstance().apply { timeInMillis = time }.run {
    String.format(Locale.CHINA, "%02d:%02d", get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE))
}

fun dayTitle(time: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = time }
    // DAY_OF_WEEK counts from 1 for Sunday, hence the - 1.
    val week = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[c.get(Calendar.DAY_OF_WEEK) - 1]
    return "${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日 $week"
}

/** 账户余额 = 起始金额 + 各流水影响（支出/转出减，收入/转入加）。 */
fun balanceOf(account: Account, entries: List<Entry>): Long {
    // Every entry passed in is counted and deletedAt is not checked. A transfer of 100 with a fee
    // of 2 takes 102 from the source account and adds 100 to the target account.
    var cents = account.openingCents
    for (e in entries) {
        if (e.accountId == account.id) cents += if (e.flow == "income") e.cents
            else -(e.cents + if (e.flow == "transfer") e.feeCents else 0L) // 手续费自转出账户额外扣
        if (e.flow == "transfer" && e.toAccountId == account.id) cents += e.cents // 转入到账全额
    }
    return cents
}
