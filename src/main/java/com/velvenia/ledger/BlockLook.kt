/*
 * Lists the base colours that can be picked for blocks on the theme page, each paired with a
 * stable id and a display name.
 */
package com.velvenia.ledger

import androidx.compose.ui.graphics.Color

internal data class BlockLook(val id: String, val name: String, val base: Color)

/** 主题页可选的底色；第一项 sea 是默认，换成别的颜色要 colorOn 或会员。 */
internal val blockLooks = listOf(
    BlockLook("sea", "海蓝", blue),
    BlockLook("ink", "墨青", ink),
    BlockLook("jade", "翠绿", IncomeGreen),
    BlockLook("rose", "胭脂", Color(0xFFD4537E)),
    BlockLook("amber", "琥珀", Color(0xFFB86E12)),
    BlockLook("paper", "素白", paper),
)
