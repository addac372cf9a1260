/*
 * Runs an action once the activity is resumed. It runs either at once or through a one-shot
 * lifecycle observer that removes itself on resume or destroy.
 */
package welvara.kids.v4

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * تنفيذ إجراء عندما تصل الـActivity إلى حالة [Lifecycle.State.RESUMED].
 *
 *  - إن كانت في RESUMED الآن يُنفَّذ الإجراء فوراً؛
 *  - وإلا يُلحق مراقب لدورة الحياة ينتظر onResume ثم يُزال، ويُزال كذلك في onDestroy؛
 *  - لا شيء إن لم تكن الـActivity مالكة لدورة حياة أو كانت منتهية/مُتلفة.
 */
infix fun Activity.whenResumed(action: () -> Unit) {
    val owner = this as? LifecycleOwner ?: return
    if (isFinishing || isDestroyed) return
    if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
    if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        action(); return
    }
    owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // The observer is removed before the action runs, so a later pause and resume never
            // fires it twice; finishing is checked again because time has passed since
            // registration.
            owner.lifecycle.removeObserver(this)
            if (!this@whenResumed.isFinishing && !this@whenResumed.isDestroyed) action()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            owner.lifecycle.removeObserver(this)
        }
    })
}
