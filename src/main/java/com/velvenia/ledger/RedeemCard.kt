package com.velvenia.ledger

// 积分兑换结果：兑换项、剩余积分、提示文字和发放的会员权益。
data class RedeemCard(
    val sku: String,
    val points: Int,
    val message: String,
    val vip: VipGrant? = null
)
