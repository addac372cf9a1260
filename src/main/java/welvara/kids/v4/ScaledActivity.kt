/*
 * Gives every screen tablet scaling, resume tracking and tap feedback. The scaled context is
 * attached first, onResume records the screen when ResumePoint allows it, and each finger down
 * triggers TapFx before the touch is dispatched.
 */
package welvara.kids.v4

import android.content.Context
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity: wraps the context with [ScreenScale], saves the resume point on resume and
 * plays the tap feedback on every touch down.
 */
abstract class ScaledActivity : AppCompatActivity() {
    protected open val tapSound = true              // the tap sound, overridable per screen

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ScreenScale.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        if (ResumePoint.isResumable(this)) ResumePoint.saveScreen(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN || ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // runCatching swallows TapFx failures so the event is still passed on, and
            // ACTION_POINTER_DOWN makes extra fingers tap too.
            runCatching { TapFx.onTouchDown(this, ev, tapSound) }   // never block a touch
        }
        return super.dispatchTouchEvent(ev)
    }
}
