package com.velvenia.ledger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 接收每天 20:00 的本地提醒 alarm。实际判断在 Remind 中完成，receiver 只负责转发。
class RemindReceiver : BroadcastReceiver() {
    /**
     * The intent is never read, so any delivered broadcast triggers onAlarm.
     */
    override fun onReceive(context: Context, intent: Intent?) = Remind.onAlarm(context)
}
