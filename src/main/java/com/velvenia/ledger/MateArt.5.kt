package com.velvenia.ledger

import android.content.Context
import androidx.compose.runtime.MutableState

// Helpers for the mate shop screen: reading and writing the mate-enabled flag, the selected
// mate index and the selected skin id through their state holders, plus the callbacks that
// persist those choices.

internal fun readEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

internal fun writeEnabled(enabled: MutableState<Boolean>, value: Boolean) {
    enabled.value = value
}

internal fun readIndex(index: MutableState<Int>): Int = index.value

internal fun writeIndex(index: MutableState<Int>, value: Int) {
    index.value = value
}

internal fun readSkinId(skinId: MutableState<String>): String = skinId.value

internal fun writeSkinId(skinId: MutableState<String>, value: String) {
    skinId.value = value
}

internal fun onEnabledChanged(context: Context, enabled: MutableState<Boolean>, checked: Boolean) {
    writeEnabled(enabled, checked)
    Prefs.setMateOn(context, checked)
}

internal fun onIndexSelected(
    context: Context,
    index: MutableState<Int>,
    skinId: MutableState<String>,
    next: Int,
) {
    writeIndex(index, next)
    // next must be a valid position in Mates.all. The index is written first, so a bad value
    // changes the state and throws before anything is saved.
    val mateId = Mates.all[next].id
    Prefs.setMateId(context, mateId)
    // Switching mates restores the skin last saved for the newly selected mate.
    writeSkinId(skinId, Mates.skinKey(Prefs.mateSkin(context, mateId)))
}

/**
 * The skin is saved under the given mate's id rather than the selected index, so callers must pass
 * the mate the skin belongs to.
 */
internal fun onSkinSelected(skin: MateSkin, context: Context, mate: Mate, skinId: MutableState<String>) {
    writeSkinId(skinId, skin.id)
    Prefs.setMateSkin(context, mate.id, skin.id)
}
