/*
 * Drives Home, Store, Settings and Intro under Robolectric and checks the results through prefs,
 * Robolectric shadows and private fields read by reflection. The helpers click visible views found
 * by text, then settle. settle pumps the main looper until AdsConsent's background start has
 * answered. next takes the activity that the last one started and builds it from that same intent.
 * AdsConsent, UpdatePrompt, KidsInterstitial and ClickSoundPlayer keep static state across tests,
 * so setUp and the tests themselves reset the fields they depend on before acting.
 */
package welvara.kids.v4

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import welvara.kids.Host
import welvara.kids.R
import welvara.kids.ads.AdsConsent
import welvara.kids.ads.KidsAds
import welvara.kids.ads.KidsInterstitial
import welvara.kids.view.ClickSoundPlayer
import java.util.Locale
import java.util.concurrent.Executors

/** Store, parents area and settings, reminders, update prompt, ads and consent, run from Home. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app by lazy { Host.app() }
    /**
     * A getter, so Prefs.of(app) is called again on each use.
     */
    private val prefs get() = Prefs.of(app)

    @Before fun setUp() {
        // Fixing the companion as LAYLA gives every test the same starting friend; one test
        // switches it to SALIM to check the reminder title.
        app; prefs.companionId = Characters.LAYLA
        // AdsConsent keeps its flow for the process; a flow cut off by an earlier test's end starts over.
        for (name in listOf("flowRunning", "initializing", "initialized")) field(AdsConsent, name).set(null, false)
    }

    /** AdsConsent starts the ad SDK on a thread of its own, which answers on the main looper. */
    private fun settle() {
        // The loop waits at most 400 rounds of idle plus 5 ms, about 2 s, for the other thread's
        // posts. It ends early once both AdsConsent flags read false.
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (peek(AdsConsent, "flowRunning") == false && peek(AdsConsent, "initializing") == false) break
            Thread.sleep(5)
        }
        Host.idle()
    }

    /**
     * Matches on text or content description, then keeps only views that are actually shown, so
     * hidden copies in other screens are not clicked.
     */
    private fun views(root: View, text: String) = ArrayList<View>().also {
        root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.filter { it.isShown }
    /**
     * first() throws if nothing visible matches, failing the test at the missing label.
     */
    private fun click(root: View, text: String) { views(root, text).first().performClick(); settle() }
    private fun click(a: Activity, text: String) = click(a.window.decorView, text)
    /**
     * Yields null once the latest dialog is dismissed, which is what the assertNull(dialog())
     * checks rely on.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
    /**
     * Window focus is given because Home starts some checks only once it has focus.
     */
    private fun home(intent: Intent? = null) =
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup().windowFocusChanged(true)
    /**
     * owner.javaClass names the Kotlin object's own class, whose fields are static, so get and set
     * work with a null receiver.
     */
    private fun field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
    private fun peek(owner: Any, name: String): Any? = field(owner, name).get(owner)
    private fun companion(a: Activity) = a.findViewById<CompanionView>(R.id.v4Companion)

    @Test fun storeFromHomeBuysWatchesAndChoosesAFriend() {
        // 9 stars are written straight into prefs. After a 10-star buy the balance is 2, so 3
        // stars were added on the way, the amount DAILY_VISIT pays in RulesTest.
        prefs.raw().edit().putInt("stars", 9).commit()
        val home = home()
        home.get().findViewById<View>(R.id.v4Stars).performClick(); Host.idle()
        val store = next(home.get(), StoreActivity::class.java)
        // Every one of the 12 friends must have its name visible in the store.
        assertEquals(12, Friends.all.count { views(store.window.decorView, app.getString(it.name)).isNotEmpty() })

        click(store, "Bunny"); click(dialog()!!, "Buy for 10 stars")
        assertTrue(Friends.owns(app, Friends.byId("bunny")!!))
        assertEquals("bunny", prefs.friendId)
        assertEquals("2", (peek(store, "balance") as TextView).text)

        click(store, "Kitten"); click(dialog()!!, "Buy for 15 stars")
        // Kitten costs 15 and 2 stars remain, so 15 − 2 = 13 are missing.
        assertTrue(views(dialog()!!, "You need 13 more stars").isNotEmpty())
        assertFalse(Friends.owns(app, Friends.byId("kitten")!!))
        // The ad unlocks the friend without stars, closes the dialog and selects the friend.
        click(dialog()!!, "Watch an ad")
        assertNull(dialog())
        assertTrue(Friends.owns(app, Friends.byId("kitten")!!))
        assertEquals("kitten", prefs.friendId)
        // One rewarded ad used leaves 2 of the 3 for today.
        assertEquals(2, RewardedStars.leftToday(store))

        // Home reads the chosen friend again on resume; the game-end screen shows it as well.
        home.pause().resume(); Host.idle()
        assertNotNull(peek(companion(home.get()), "friend"))
        val end = GameEnd.show(home.get(), R.string.city_memory, "", false, {}, {})!!
        assertNotNull(peek(end.findViewById<CompanionView>(R.id.v4EndKid), "friend"))
    }

    @Test fun rewardedAdsStopAtThreeADay() {
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        // These three ads use up the day's allowance, so the fourth offer is refused both in the
        // dialog and through a direct unlock call.
        for (name in listOf("Apple", "Banana", "Puppy")) { click(store, name); click(dialog()!!, "Watch an ad") }
        click(store, "Panda")
        assertTrue(views(dialog()!!, "No more ads today").isNotEmpty())
        assertFalse(views(dialog()!!, "Watch an ad").single().isEnabled)
        var answer: Boolean? = null
        RewardedStars.unlock(store, Friends.byId("panda")!!) { answer = it }
        assertEquals(false, answer)
        assertFalse(Friends.owns(app, Friends.byId("panda")!!))
    }

    @Test fun parentGateOpensSettingsWhoseChoicesReachHome() {
        // The shadows must report US English as available and a 1000 ms media duration, or speech
        // and playback could not start. The notification grant stops Home from opening the
        // permission request.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val home = home()
        val talk = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The init callback is delivered by hand, so the companion can speak.
        talk.onInitListener.onInit(TextToSpeech.SUCCESS)
        home.get().findViewById<View>(R.id.v4Parents).performClick()
        val gate = dialog()!!
        fun answer(n: Int) {
            n.toString().forEach { gate.findViewById<View>(listOf(R.id.v4K0, R.id.v4K1, R.id.v4K2, R.id.v4K3,
                R.id.v4K4, R.id.v4K5, R.id.v4K6, R.id.v4K7, R.id.v4K8, R.id.v4K9)[it - '0']).performClick() }
            gate.findViewById<View>(R.id.v4KOk).performClick()
        }
        // The question reads as two operands with a sign between them, so parts 0 and 2 are
        // summed.
        fun sum() = gate.findViewById<TextView>(R.id.v4GateQ).text.split(" ").let { it[0].toInt() + it[2].toInt() }
        // A wrong answer shows a toast, clears the entry back to "?" and opens nothing.
        answer(sum() + 1)
        assertEquals(app.getString(R.string.v4_gate_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals("?", gate.findViewById<TextView>(R.id.v4GateA).text)
        assertNull(shadowOf(home.get()).peekNextStartedActivity())
        answer(sum())
        val settings = next(home.get(), SettingsActivity::class.java)
        assertTrue(views(settings.window.decorView, "Privacy options").isEmpty())

        // Before Arabic is chosen, the companion speaks through text to speech and makes no
        // MediaPlayer. Afterwards it is silent on text to speech and a player exists.
        companion(home.get()).performClick()
        assertNotNull(talk.lastSpokenText)
        assertNull(peek(companion(home.get()), "player"))
        click(settings, "Forest"); click(settings, "Arabic")
        assertEquals("FOREST", prefs.themeId)
        home.pause().resume()
        assertEquals(R.drawable.bg_v4_forest,
            shadowOf(home.get().findViewById<View>(R.id.v4HomeRoot).background).createdFromResId)
        talk.clearLastSpokenText()
        companion(home.get()).performClick()
        assertNull(talk.lastSpokenText)
        assertNotNull(peek(companion(home.get()), "player"))

        val decor = settings.window.decorView as ViewGroup
        val sound = field(ClickSoundPlayer, "mediaPlayer")
        // Clears the click-sound player and then sends one touch. The result counts the views the
        // touch added to the decor and whether the sound player was recreated.
        fun tap(): Pair<Int, Boolean> {
            val before = decor.childCount; sound.set(null, null)
            val t = SystemClock.uptimeMillis()
            settings.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
            return decor.childCount - before to (sound.get(null) != null)
        }
        // With both tap options on, a touch adds 5 views and plays a sound. With both off it adds
        // nothing.
        assertEquals(5 to true, tap())
        click(settings, "Tap stars"); click(settings, "Tap sound")
        assertFalse(prefs.tapStars); assertFalse(prefs.tapSound)
        assertEquals(0 to false, tap())

        val work = WorkManager.getInstance(app)
        // single() demands exactly one work record under the name at each check.
        fun state() = work.getWorkInfosForUniqueWork("v4_reminder_every_3_days").get().single().state
        assertEquals(WorkInfo.State.ENQUEUED, state())
        // The Reminders switch cancels the repeating work and then enqueues it again.
        click(settings, "Reminders")
        assertEquals(WorkInfo.State.CANCELLED, state())
        click(settings, "Reminders")
        assertEquals(WorkInfo.State.ENQUEUED, state())
    }

    @Test fun homeAsksOnceAndTheLauncherTestExtraPostsAReminderThatOpensIt() {
        val home = home()
        // Without the notification grant, Home's first start asks for it. A second resume asks
        // nothing more.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home.get()).nextStartedActivity.action)
        home.pause().resume()
        assertNull(shadowOf(home.get()).nextStartedActivity)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.companionId = Characters.SALIM
        // With the test extra, Intro posts a reminder at once. Its title names the current
        // companion, and its tap reopens Intro, which starts Home with the welcome flag.
        val intro = Robolectric.buildActivity(IntroActivity::class.java,
            Intent().putExtra(Reminders.EXTRA_TEST, true)).setup().get()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Salim is waiting for you!", shown.extras.getString("android.title"))
        assertEquals(IntroActivity::class.java.name,
            shadowOf(shown.contentIntent).savedIntent.component!!.className)
        assertTrue(shadowOf(intro).nextStartedActivity.getBooleanExtra(HomeActivity.EXTRA_WELCOME, false))
    }

    @Test fun reminderWaitsFor48QuietHoursPermissionAndTheSwitch() {
        val worker = TestWorkerBuilder.from(app, ReminderWorker::class.java, Executors.newSingleThreadExecutor())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun texts() = nm.allNotifications.map { it.extras.getString("android.text") }
        val permission = Manifest.permission.POST_NOTIFICATIONS
        // Stores the last open time, so the first run sees a recent visit and posts nothing.
        Reminders.onAppOpened(app)
        shadowOf(app).grantPermissions(permission)
        worker.build().doWork()
        // Moves last_open back exactly 48 h, 172,800,000 ms, which is enough quiet time.
        val quiet = prefs.raw().getLong("last_open", 0) - 48L * 3600_000
        prefs.raw().edit().putLong("last_open", quiet).commit()
        // Each of the next three runs lacks exactly one condition: the switch, then the
        // permission. Each posts nothing.
        prefs.reminders = false
        worker.build().doWork()
        prefs.reminders = true
        shadowOf(app).denyPermissions(permission)
        worker.build().doWork()
        assertEquals(emptyList<String>(), texts())
        shadowOf(app).grantPermissions(permission)
        // Once all conditions hold, the two runs leave one notification, holding the second line
        // of v4_notify_lines.
        worker.build().doWork()
        worker.build().doWork()
        val lines = app.resources.getStringArray(R.array.v4_notify_lines)
        assertEquals(listOf(lines[1]), texts())
    }

    @Test fun fakeUpdateFromLauncherShowsOncePerProcessAndLaterSnoozesThreeDays() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The once-per-process flag is static, so it is cleared before each check meant to run.
        val checked = field(UpdatePrompt, "checkedThisProcess")
        checked.set(null, false)
        val intro = Robolectric.buildActivity(IntroActivity::class.java,
            Intent().putExtra(UpdatePrompt.EXTRA_FAKE, true)).setup().get()
        // Robolectric's first layout runs the clock past Home's 2.5 s wait before the window has
        // focus, so the check comes on the next resume.
        val home = home(shadowOf(intro).nextStartedActivity).pause().resume().get()
        Host.idle(3)
        dialog()!!.findViewById<View>(R.id.v4UpdateLater).performClick()
        assertNull(dialog())
        val until = prefs.raw().getLong("update_snooze_until", 0) - System.currentTimeMillis()
        // Three days are 259,200,000 ms. The 5 s slack covers time spent between saving and
        // reading.
        assertTrue(until in 3L * 86_400_000 - 5_000..3L * 86_400_000)

        // Still snoozed: no dialog even with the flag cleared.
        checked.set(null, false); UpdatePrompt.check(home); Host.idle()
        assertNull(dialog())
        prefs.raw().edit().putLong("update_snooze_until", System.currentTimeMillis() - 1).commit()
        // The snooze has expired but the flag is set from the previous check, so still no dialog.
        UpdatePrompt.check(home); Host.idle()
        assertNull(dialog())
        checked.set(null, false); UpdatePrompt.check(home); Host.idle()
        // Update now closes the dialog and leaves the snooze time in the past.
        dialog()!!.findViewById<View>(R.id.v4UpdateNow).performClick()
        assertNull(dialog())
        assertTrue(prefs.raw().getLong("update_snooze_until", 0) < System.currentTimeMillis())
    }

    @Test fun consentReleasesWaitersAndSlotsFillOrCollapse() {
        val home = home().get()
        var ready = 0; var none = 0
        // Two waiters queued before consent finishes must each run the ready callback once.
        repeat(2) { AdsConsent.whenReady(home, { none++ }) { ready++ } }
        settle()
        assertEquals(2 to 0, ready to none)
        val banner = FrameLayout(home); val native = FrameLayout(home)
        (home.findViewById<ViewGroup>(android.R.id.content)).apply { addView(banner); addView(native) }
        fun attach() {
            KidsAds.attachBanner(home, banner, R.string.admob_banner_unit)
            KidsAds.attachNative(home, native, R.string.admob_native_unit)
            settle()
        }
        // Robolectric's network has no internet: the slots collapse. With internet they fill.
        attach()
        assertEquals(listOf(View.GONE, View.GONE), listOf(banner.visibility, native.visibility))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Giving the active network the internet capability makes both slots fill and stay
        // visible.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        attach()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(banner.visibility, native.visibility))
        assertTrue(banner.getChildAt(0) is AdView && native.getChildAt(0) is NativeAdView)
        home.finish()
        // For a finished activity the first callback runs instead, at once, without settling.
        AdsConsent.whenReady(home, { none++ }) { ready++ }
        assertEquals(2 to 1, ready to none)
    }

    @Test fun interstitialComesEveryThirdCompletionAtLeastThreeMinutesApart() {
        // These counters and the map of loaded ads are static, so they are cleared so that the
        // count starts at zero.
        for ((name, v) in listOf("completions" to 0, "lastShownAt" to 0L, "showing" to false))
            field(KidsInterstitial, name).set(null, v)
        (field(KidsInterstitial, "loaded").get(null) as MutableMap<*, *>).clear()
        val a = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        var thens = 0
        // An ad was shown when then() waited for its dismissal instead of running at once.
        fun shown(): Boolean {
            val before = thens
            KidsInterstitial.onContentCompleted(a, R.string.v4_interstitial_games) { thens++ }
            // If then() has not run by return, it is waiting for an ad's dismissal. After settling
            // it must have run exactly once either way.
            val waits = thens == before
            settle(); assertEquals(before + 1, thens)
            return waits
        }
        // Completion 3 shows an ad. Completions 6 and 9 fall on the every-third count but come
        // within three minutes of that show, so none appears.
        assertEquals(listOf(false, false, true, false, false, false, false, false, false),
            List(9) { shown() })
        // Three minutes later.
        field(KidsInterstitial, "lastShownAt").apply { set(null, getLong(null) - 180_000) }
        // With the last show moved 180,000 ms into the past, the third completion of this batch
        // (12th overall) shows again.
        assertEquals(listOf(false, false, true), List(3) { shown() })
        // Every completion ran its then() once, shown or not.
        assertEquals(12, thens)
    }
}
