/*
 * Holds five plan codes as compile-time string constants, which can be used in annotations and
 * when branches.
 */
package com.velvenia.ledger

/** 会员方案代码。 */
object VipPlanId {
    const val MONTH = "month"
    const val YEAR = "year"
    const val SEASON = "season"
    const val POINTS = "points"
    const val INVITE = "invite"
}
