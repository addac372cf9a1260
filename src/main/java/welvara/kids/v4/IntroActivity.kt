/*
 * The launcher. It opens Home with the welcome greeting and closes itself. A test extra posts the
 * reminder notification at once, and the fake-update extra is handed on to Home.
 */
package welvara.kids.v4

import android.content.Intent
import android.os.Bundle

class IntroActivity : ScaledActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra(Reminders.EXTRA_TEST, false)) Reminders.post(this, force = true)
        startActivity(Intent(this, HomeActivity::class.java)
            .putExtra(HomeActivity.EXTRA_WELCOME, true)
            .putExtra(UpdatePrompt.EXTRA_FAKE, intent.getBooleanExtra(UpdatePrompt.EXTRA_FAKE, false)))
        finish()
    }
}
