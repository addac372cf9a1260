/*
 * Sizes a dialog's window width in density-independent pixels while leaving its height to wrap its
 * content.
 */
package welvara.kids.v4

import android.app.Dialog
import android.view.WindowManager
import kotlin.math.min

/** Caps a dialog's width at widthDp or 90% of the screen width, whichever is smaller. */
object DialogSize {
    fun fit(dialog: Dialog, widthDp: Int) {
        val dm = dialog.context.resources.displayMetrics
        // For example, 400 dp at density 2 is 800 px, which a 720 px-wide screen cuts to 648 px.
        val px = min((widthDp * dm.density).toInt(),
            (dm.widthPixels * 0.9f).toInt())
        dialog.window?.setLayout(px, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
