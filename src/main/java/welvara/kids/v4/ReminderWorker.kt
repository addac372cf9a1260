/*
 * Triggered by WorkManager; delegates to `Reminders.post` and always reports success, even when
 * nothing is posted.
 */
package welvara.kids.v4

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class ReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Reminders.post(applicationContext)
        return Result.success()
    }
}
