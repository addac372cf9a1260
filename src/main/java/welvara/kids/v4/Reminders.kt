/*
 * Keeps a periodic reminder notification scheduled and decides when to show it. `onAppOpened`
 * records the open time and calls `schedule`, which either keeps a unique three-day
 * `ReminderWorker` or cancels it when reminders are off. The worker calls `post`, which checks the
 * setting, the quiet window and the permission before building the channel and notification.
 * `askPermissionOnce` asks for notification permission at most once on API 33 and later.
 */
package welvara.kids.v4

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import welvara.kids.R

object Reminders {

    const val EXTRA_TEST = "v4_test_notify"

    private const val CHANNEL = "v4_reminders"
    private const val NOTIFY_ID = 4013
    private const val WORK = "v4_reminder_every_3_days"
    private const val PERIOD_DAYS = 3L
    /**
     * 48 h × 60 × 60 × 1000 = 172,800,000 ms.
     */
    private const val QUIET_MS = 48L * 60 * 60 * 1000

    fun onAppOpened(context: Context) {
        Prefs.of(context).raw().edit()
            .putLong("last_open", System.currentTimeMillis())
            .apply()
        schedule(context)
    }

    fun schedule(context: Context) {
        val manager = WorkManager.getInstance(context.applicationContext)
        // Turning reminders off cancels the unique work, so the worker stops running.
        if (!Prefs.of(context).reminders) {
            manager.cancelUniqueWork(WORK)
            return
        }
        val request = PeriodicWorkRequest.Builder(
            ReminderWorker::class.java, PERIOD_DAYS, TimeUnit.DAYS
        ).setInitialDelay(PERIOD_DAYS, TimeUnit.DAYS).build()
        // KEEP leaves existing work in place, so calling this on every app open does not restart
        // the three-day timer.
        manager.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Returns true only when a request was actually made. It returns false below API 33, after an
     * earlier ask, or when the permission is already granted, and in that last case the asked flag
     * stays unset.
     */
    fun askPermissionOnce(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val prefs = Prefs.of(activity).raw()
        if (prefs.getBoolean("notif_asked", false)) return false
        val granted = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return false
        prefs.edit().putBoolean("notif_asked", true).apply()
        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFY_ID
        )
        return true
    }

    internal fun post(context: Context, force: Boolean = false) {
        val prefs = Prefs.of(context).raw()
        if (!Prefs.of(context).reminders) return
        // Stay quiet while the app was opened recently, unless forced.
        if (!force && System.currentTimeMillis() - prefs.getLong("last_open", 0) < QUIET_MS) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) return

        val localized = Lang.wrap(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Android 8 and later require a channel, which is created only if it does not already
        // exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel(CHANNEL) == null
        ) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, localized.getString(R.string.v4_notify_channel),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }

        val lines = localized.resources.getStringArray(R.array.v4_notify_lines)
        val index = prefs.getInt("notify_i", 0)
        prefs.edit().putInt("notify_i", index + 1).apply()
        val companion = Characters.current(context)
        val title = localized.getString(
            if (companion?.id == "salim") R.string.v4_notify_title_salim
            else R.string.v4_notify_title_layla
        )
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, IntroActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_v4_notify)
            .setColor(0xFF5B3BD6.toInt())
            .setContentTitle(title)
            .setContentText(lines[index % lines.size])
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines[index % lines.size]))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()
        // Any exception from notify is swallowed, so the worker still returns success.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFY_ID, notification) }
    }
}
