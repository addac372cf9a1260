/*
 * Offers a Play in-app update at most once per process, unless the user has snoozed it. check asks
 * Play for update info asynchronously. It installs a download that is already finished, or shows
 * the dialog when an update is available. The dialog's Now button starts the Play flow, and its
 * Later button writes the same update_snooze_until preference that check reads.
 */
package welvara.kids.v4

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

/**
 * Play **in-app updates**: a dialog with the current character and two buttons.
 *
 * - Now: starts an IMMEDIATE update when Play allows it, otherwise a FLEXIBLE one that
 *   installs once its download has finished.
 * - Later: snoozes the prompt for [SNOOZE_MS].
 *
 * Checked at most once per process.
 */
object UpdatePrompt {

    /**
     * 3 days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
     */
    private const val SNOOZE_MS = 3L * 24 * 60 * 60 * 1000
    /**
     * The request code for startUpdateFlowForResult; the flow's result comes back to the activity
     * under this code.
     */
    private const val REQUEST = 4021

    const val EXTRA_FAKE = "v4_fake_update"

    private var checkedThisProcess = false

    fun check(activity: Activity) {
        if (checkedThisProcess) return
        // Set before the snooze test and before the Play lookup, so a snoozed or unanswered check
        // is also not repeated until the process restarts.
        checkedThisProcess = true

        val prefs = Prefs.of(activity).raw()
        // A default of 0 means never snoozed. Snoozed at time T, the prompt can return from T +
        // 259,200,000.
        if (System.currentTimeMillis() < prefs.getLong("update_snooze_until", 0)) return

        // Handed on by IntroActivity: the library's fake store, with an update available.
        val manager = if (!activity.intent.getBooleanExtra(EXTRA_FAKE, false)) AppUpdateManagerFactory.create(activity)
            else FakeAppUpdateManager(activity).apply { setUpdateAvailable(2) }
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener
            when {
                // A downloaded update is waiting: install it.
                info.installStatus() == InstallStatus.DOWNLOADED -> manager.completeUpdate()
                info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ->
                     show(activity, manager, info)
            }
        }
    }

    private fun show(activity: Activity, manager: AppUpdateManager, info: AppUpdateInfo) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_v4_update, null)
        val dialog = Dialog(activity, R.style.Theme_V4_Dialog).apply {
            setContentView(view)
            // Back cannot close the dialog; only Now or Later can.
            setCancelable(false)
            DialogSize.fit(this, 420)
        }

        view.findViewById<CompanionView>(R.id.v4UpdateKid).apply {
            Characters.current(activity)?.let { setCharacter(it) }
            // Posted so the wave starts after the view is laid out.
            post { wave(1800) }
        }

        view.findViewById<View>(R.id.v4UpdateNow).setOnClickListener {
            ClickSoundPlayer.play(activity)
            dialog.dismiss()
            val immediate = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            // Any exception from starting the flow is swallowed. The flexible listener below is
            // still registered.
            runCatching {
                manager.startUpdateFlowForResult(
                    info, activity,
                    AppUpdateOptions.newBuilder(
                        if (immediate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
                    ).build(),
                    REQUEST
                )
            }
            if (!immediate) {
                // A flexible update downloads in the background, and completeUpdate installs it
                // once the download has finished.
                manager.registerListener { state ->
                    if (state.installStatus() == InstallStatus.DOWNLOADED) manager.completeUpdate()
                }
            }
        }
        view.findViewById<View>(R.id.v4UpdateLater).setOnClickListener {
            ClickSoundPlayer.play(activity)
            // Only Later writes a snooze. After Now, the prompt can appear again in the next
            // process.
            Prefs.of(activity).raw().edit()
                .putLong("update_snooze_until", System.currentTimeMillis() + SNOOZE_MS)
                .apply()
            dialog.dismiss()
        }

        dialog.show()
    }
}
