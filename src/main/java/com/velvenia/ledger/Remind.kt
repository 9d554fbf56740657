/*
 * Keeps a daily evening check-in reminder chain running and posts budget-overrun notices. schedule
 * arms a 20:00 alarm whose broadcast reaches RemindReceiver, which calls onAlarm. onAlarm notifies
 * if today has no check-in and then calls schedule again, so each alarm arms the next. Both paths
 * compare Prefs lastCheck and remindDay against dayKey(). Check-in notices use id 21 and budget
 * notices use id 22, so a new notice replaces the older one of the same kind.
 */
package com.velvenia.ledger

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Calendar

// 本地通知：每天 20:00 提醒还没签到，记账超过预算时提醒。
// Android 13 未授予 POST_NOTIFICATIONS 时不通知。
object Remind {
    private const val channel = "dolphin"
    private const val checkAction = "com.velvenia.ledger.CHECK_REMIND"

    // 先取消旧的 PendingIntent，再排下一次 20:00 的提醒。
    fun schedule(context: Context) {
        val app = context.applicationContext
        ensureChannel(app)
        val alarm = app.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(app, RemindReceiver::class.java).setAction(checkAction)
        // Request code 21 plus the fixed action make this match the earlier PendingIntent, so the
        // cancel below removes any alarm already set.
        val pending = PendingIntent.getBroadcast(app, 21, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val whenAt = nextEvening()
        alarm.cancel(pending)
        // set is not an exact alarm on newer Android, so the system may deliver it late.
        alarm.set(AlarmManager.RTC_WAKEUP, whenAt, pending)
        // 设置前已过领取时间且今天没签到的兜底通知，同一天只发一次。
        val hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        if (hourNow >= 20 && Prefs.lastCheck(app) != dayKey() && Prefs.remindDay(app) != dayKey()) {
            notify(app, 21, "今天还没签到", "打开一建记账，签到领 10 积分")
            Prefs.setRemindDay(app, dayKey())
        }
    }

    fun budget(context: Context, text: String) {
        notify(context.applicationContext, 22, "预算超了", text)
    }

    private fun nextEvening(): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 20)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Called at 19:30 this gives today 20:00; called at 20:00:00.000 or later it rolls to
        // tomorrow 20:00, so it never returns a past time.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    private fun ensureChannel(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        if (manager.getNotificationChannel(channel) != null) return
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(channel, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("签到和预算")
                .setDescription("晚上提醒签到，记账超预算时提醒")
                .build()
        )
    }

    private fun notify(context: Context, id: Int, title: String, text: String) {
        // Android 13+ 未授权、用户在系统里关了通知时都直接不通知。
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        ensureChannel(context)
        // Using id as the request code keeps a separate tap intent for each notice kind.
        val open = PendingIntent.getActivity(context, id, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val note: Notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        NotificationManagerCompat.from(context).notify(id, note)
    }

    // alarm 触发：今天还没签到就通知，然后排下一次。
    fun onAlarm(context: Context) {
        if (Prefs.lastCheck(context) != dayKey()) {
            notify(context, 21, "今天还没签到", "打开一建记账，签到领 10 积分")
            Prefs.setRemindDay(context, dayKey())
        }
        // remindDay is already set to today at this point, so the fallback inside schedule skips a
        // second notice on the same evening.
        schedule(context)
    }
}
