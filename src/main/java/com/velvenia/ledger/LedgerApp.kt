package com.velvenia.ledger

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 启动时在 IO 线程准备本地数据。 */
class LedgerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val db = LedgerDatabase.get(this)
        // Runs on the IO dispatcher. The scope is never cancelled, so the work lasts as long as
        // the process.
        CoroutineScope(Dispatchers.IO).launch { ensureReady(db.dao(), this@LedgerApp) }
    }
}
