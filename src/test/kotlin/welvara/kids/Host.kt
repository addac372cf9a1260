package welvara.kids

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import welvara.kids.v4.HomeActivity
import welvara.kids.v4.Prefs
import java.time.Duration

/**
 * What Android would give the app before each test: fresh preferences (Prefs keeps one instance
 * for the process, Robolectric a new application per test) and an initialised WorkManager.
 */
object Host {
    fun app(): Application {
        val app = RuntimeEnvironment.getApplication()
        Prefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return app
    }

    fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Taps Home's card described as [label] and gives the intent it starts. */
    fun homeCard(label: Int): Intent {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val cards = ArrayList<View>()
        home.window.decorView.findViewsWithText(cards, home.getString(label), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        cards.single().performClick()
        idle()
        return shadowOf(home).nextStartedActivity
    }
}
