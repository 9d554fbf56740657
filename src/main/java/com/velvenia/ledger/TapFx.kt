/*
 * Gives tap feedback: a haptic tick gated by one preference and a coin sound gated by another,
 * with rememberTap wrapping the call for Compose. The sound pool is built lazily on the first warm
 * or coin play, and the clip plays only after its asynchronous load succeeds, so early coin taps
 * may be silent.
 */
package com.velvenia.ledger

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/**
 * 全局点按反馈：震动 + 金币钱声。统一调用，开关由偏好控制。
 * 钱声通过 SoundPool 载入。
 */
object TapFx {
    private var pool: SoundPool? = null
    private var soundId = 0
    private var ready = false

    fun warm(context: Context) {
        // Repeated calls return here, so only one pool and one loaded clip exist.
        if (pool != null) return
        val sp = SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // A load status of 0 means success; any other status leaves ready false and coin taps
        // silent.
        sp.setOnLoadCompleteListener { _, _, status -> ready = status == 0 }
        // 金币撞击音（res/raw/coin_clink）。
        soundId = sp.load(context.applicationContext, R.raw.coin_clink, 1)
        pool = sp
    }

    /** 点按反馈：震动随「震动」开关；钱声随「钱声」开关（仅 coin=true 时）。 */
    fun play(context: Context, view: View, coin: Boolean = false) {
        if (Prefs.hapticOn(context)) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
        if (coin && Prefs.coinSound(context)) {
            warm(context)
            // Full volume on both channels, priority 1, no loop, normal rate.
            if (ready) pool?.play(soundId, 1f, 1f, 1, 0, 1f)
        }
    }
}

/**
 * 记住一个点击回调，调用时用当前的 context 和 view 交给 `TapFx.play` 处理。
 *
 * 它用到的是 Compose 的 `remember`，所以只能在组合里的界面用；
 * 组合之外的地方直接调 `TapFx.play`。
 */
@Composable
fun rememberTap(coin: Boolean = false): () -> Unit {
    val context = LocalContext.current
    val view = LocalView.current
    // Keyed on context, view and coin, so the callback is rebuilt when any of them changes.
    return remember(context, view, coin) {
        { TapFx.play(context, view, coin) }
    }
}
