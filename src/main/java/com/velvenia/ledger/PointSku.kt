/*
 * Fixed string sku keys for items bought with points, one constant per item.
 */
package com.velvenia.ledger

/** 积分商品 sku 常量。 */
object PointSku {
    const val SHIELD = "shield"
    const val ENTRY_BOOST = "entry-boost"
    const val COLOR = "color"
    const val MAKEUP = "makeup"
    const val VIP_DAY = "vip-day"
    const val VIP_WEEK = "vip-week"
}
