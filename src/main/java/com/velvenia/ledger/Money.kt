/*
 * Converts amounts between user-typed yuan text and integer cents, and formats cents back for
 * display with an optional sign and a currency symbol.
 */
package com.velvenia.ledger

/** 金额统一以“分”（Long）存储与计算，避免浮点误差。 */
object Money {
    /** 把用户输入（元）解析为分；非法输入返回 null。最多支持两位小数，不允许负数。 */
    fun cents(text: String): Long? {
        val raw = text.trim()
        if (raw.isEmpty() || raw == ".") return null
        val parts = raw.split(".")
        if (parts.size > 2) return null
        // An empty integer part counts as zero, so ".5" parses as 50 cents; a leading minus is
        // rejected on the next check.
        val yuan = (parts[0].ifEmpty { "0" }).toLongOrNull() ?: return null
        if (yuan < 0) return null
        val fen = if (parts.size == 2) {
            val f = parts[1]
            if (f.length > 2 || !f.all { it.isDigit() }) return null
            // One decimal digit means tenths, so "1.5" gives 100 + 50 = 150, while "1." gives 100.
            when (f.length) { 0 -> 0L; 1 -> f.toLong() * 10; else -> f.toLong() }
        } else 0L
        return yuan * 100 + fen
    }

    /** 分 -> 不带符号的元字符串，如 12050 -> "120.50"。 */
    fun plain(cents: Long): String {
        val c = Math.abs(cents)
        return "%d.%02d".format(c / 100, c % 100)
    }

    /** 分 -> 带符号与货币符的展示，如 12050 -> "¥120.50"，-500 -> "-¥5.00"（可选 +）。 */
    fun display(cents: Long, signed: Boolean = false): String {
        val sign = when {
            signed && cents > 0 -> "+"
            cents < 0 -> "-"
            else -> ""
        }
        return sign + "¥" + plain(cents)
    }
}
