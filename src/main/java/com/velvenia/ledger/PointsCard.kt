package com.velvenia.ledger

// 积分卡：当前积分、连续签到天数、上次签到日、三项权益开关和会员权益。
data class PointsCard(
    val points: Int,
    val streak: Int,
    val lastCheckDay: String,
    val colorOn: Boolean,
    val shieldOn: Boolean,
    val entryBoostOn: Boolean,
    val vip: VipGrant? = null
)
