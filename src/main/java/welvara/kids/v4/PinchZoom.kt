/*
 * Adds pinch-to-zoom and single-tap handling to a PlayerView by scaling its inner content frame
 * rather than the whole view. Three variables are shared by the closures: lastScale holds the
 * current scale, fillMode says whether the frame rests at the fill scale, and spanned marks a
 * touch sequence that has become a pinch. During a pinch the frame follows the fingers within
 * clamp limits. When the pinch ends, settle animates the frame to either 1x or the fill scale, and
 * a layout listener keeps the fill scale current after size changes.
 */
package welvara.kids.v4

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R

/**
 * Ciupire cu doua degete => mareste cadrul video. La final se aseaza fie pe
 * "potrivit" (1x), fie pe "umplut" (cat sa umple view-ul).
 *
 * Cum: marim CONTINUTUL (cadrul video), nu tot view-ul playerului.
 */
object PinchZoom {

    /**
     * @param onTap apelat la un tap simplu cu un singur deget.
     */
    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    fun attach(view: PlayerView, onTap: () -> Unit) {
        // Without the content frame there is nothing to scale, so no listeners are attached.
        val frame: AspectRatioFrameLayout =
            view.findViewById(R.id.exo_content_frame) ?: return

        var lastScale = 1f
        // Daca cadrul e asezat pe modul "umplut".
        var fillMode = false
        // Un gest cu doua degete e gest de zoom — niciodata tap.
        var spanned = false

        fun clamp(s: Float, fit: Float): Float {
            // De la putin sub "potrivit" pana putin dincolo de "umplut".
            val max = fit * 1.25f
            // Example: with a fit of 1.33 the range is 0.85 to about 1.67, so a pinch can
            // overshoot either target before settle brings it back.
            return s.coerceIn(0.85f, max)
        }

        /**
         * Umplere vs. potrivire: aseaza cadrul lin pe tinta aleasa si, la cerere,
         * anunta modul nou.
         */
        fun settle(toFill: Boolean, notify: Boolean) {
            fillMode = toFill
            lastScale = if (toFill) fillScale(frame, view) else 1f
            frame.animate().scaleX(lastScale).scaleY(lastScale)
                .setDuration(220).setInterpolator(DecelerateInterpolator()).start()
            // The toast follows the resulting scale rather than toFill. When the fill scale is at
            // most 1.01, the video already fills the view and the fit message is shown.
            if (notify && lastScale > 1.01f)
                Toast.makeText(view.context, welvara.kids.R.string.v4_zoom_fill, Toast.LENGTH_SHORT).show()
            else if (notify)
                Toast.makeText(view.context, welvara.kids.R.string.v4_zoom_fit, Toast.LENGTH_SHORT).show()
        }

        val scaler = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                spanned = true
                // Opreste animatia in curs inainte de noul gest.
                frame.animate().cancel()
                return true
            }

            override fun onScale(d: ScaleGestureDetector): Boolean {
                val fit = fillScale(frame, view)
                lastScale = clamp(lastScale * d.scaleFactor, fit)
                frame.scaleX = lastScale
                frame.scaleY = lastScale
                return true
            }

            override fun onScaleEnd(d: ScaleGestureDetector) {
                val fit = fillScale(frame, view)
                // Pragul: la jumatatea drumului intre "potrivit" si "umplut".
                val mid = (fit + 1f) / 2f
                // Example: a 1920x1080 view around a 1440x1080 frame gives a fit of 1.33 and a mid
                // of 1.17. From fit mode, ending at 1.10 counts as fill because it passed 1.05.
                // From fill mode, ending at 1.10 is below mid and returns to fit. A toast appears
                // only when the intended mode differs from the current one.
                val intendsFill = lastScale > mid || (lastScale > 1.05f && !fillMode)
                // Sub 0.98 revine mereu la "potrivit".
                val nearFit = lastScale < 0.98f || !intendsFill
                settle(!nearFit, notify = intendsFill != fillMode)
            }
        }

        val scaleDetector = ScaleGestureDetector(view.context, scaler)
        val tapDetector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean { onTap(); return true }
        })

        view.setOnTouchListener { _, ev ->
            scaleDetector.onTouchEvent(ev)
            // The scale detector sees every event first, and ACTION_DOWN starts a fresh sequence,
            // so an earlier pinch no longer blocks taps.
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) spanned = false
            // Dupa un gest de zoom, restul miscarii nu mai e tap.
            if (!spanned && ev.pointerCount == 1) tapDetector.onTouchEvent(ev)
            // Consumam mereu atingerea.
            true
        }

        // Cand se schimba dimensiunile cadrului, tinta umplerii se schimba si ea — recalculam.
        frame.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (fillMode) {
                lastScale = fillScale(frame, view)
                frame.scaleX = lastScale
                frame.scaleY = lastScale
            }
        }
    }

    /** Scara care face videoul sa umple view-ul playerului. */
    private fun fillScale(frame: AspectRatioFrameLayout, view: PlayerView): Float {
        val cw = frame.width.toFloat()
        val ch = frame.height.toFloat()
        // Before the first layout the frame has zero size, and returning 1 keeps the fit scale
        // instead of dividing by zero.
        if (cw <= 0 || ch <= 0) return 1f
        val sx = view.width / cw
        val sy = view.height / ch
        // The larger ratio makes the frame cover the view on both axes and crop the other one.
        return maxOf(sx, sy)
    }
}
