/*
 * Makes a horizontal scroll view come to rest only on offsets derived from the views that anchors
 * returns. On each touch release, either fling picks the next anchor in the fling direction or,
 * without a fling, the view glides to the nearest anchor. Glides are ValueAnimators that a new
 * touch, a jump or a detach cancels, and offsets are recomputed from the current layout on every
 * use.
 */
package welvara.kids.v4

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.HorizontalScrollView
import kotlin.math.abs

/**
 * A horizontal shelf that only ever rests on an anchor view: on release it glides
 * to the nearest anchor, and a fling moves to the next anchor in that direction.
 */
class SnapScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    /** What the shelf may rest on. */
    var anchors: () -> List<View> = { emptyList() }
    /**
     * The running glide, if any; cancelled before any new scroll so two animations never drive
     * scrollX at once.
     */
    private var anim: ValueAnimator? = null

    private fun targetOf(v: View): Int? {
        val inner = getChildAt(0) ?: return null
        // Largest scrollX the content allows, or 0 when the content fits inside the view.
        val max = (inner.width + paddingLeft + paddingRight - width).coerceAtLeast(0)
        var left = 0
        var at: View? = v
        // Sums left offsets up the parent chain to the single child, giving v's x position inside
        // the content.
        while (at != null && at !== inner) {
            left += at.left
            at = at.parent as? View
        }
        // Left-align in LTR, right-align in RTL.
        val t = if (layoutDirection == View.LAYOUT_DIRECTION_RTL)
            // In RTL the anchor's right edge lines up with the visible right edge instead of its
            // left edge.
            left + paddingLeft + v.width - width + paddingRight else left
        return t.coerceIn(0, max)
    }

    /** Distinct, sorted scroll offsets of all anchors. */
    private fun targets(): List<Int> = anchors().mapNotNull { targetOf(it) }.distinct().sorted()

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) anim?.cancel()
        // Reset before super handles the event, so only a fling started by this event counts.
        flung = false
        val handled = super.onTouchEvent(ev)
        if ((ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)
            && !flung) targets().minByOrNull { abs(it - scrollX) }?.let { glide(it) }
        return handled
    }

    // set by fling() while super.onTouchEvent handles the touch-up, so that release
    // does not snap a second time
    private var flung = false
    override fun fling(velocityX: Int) {
        flung = true
        val t = targets()
        // With no anchors the view scrolls freely.
        if (t.isEmpty()) { super.fling(velocityX); return }
        // The 8 px slack skips an anchor already at or just past the current offset; flinging
        // beyond the last anchor stays on the last, and beyond the first stays on the first.
        val next = if (velocityX > 0) t.firstOrNull { it > scrollX + 8 } ?: t.last()
                   else t.lastOrNull { it < scrollX - 8 } ?: t.first()
        glide(next)
    }
    override fun performClick(): Boolean = super.performClick()

    override fun onDetachedFromWindow() { anim?.cancel(); super.onDetachedFromWindow() }

    /** Jump (no tween) to the anchor at [index]. */
    fun jumpTo(index: Int) {
        anim?.cancel()
        // An index out of range or a missing child leaves the scroll position unchanged.
        val t = anchors().getOrNull(index)?.let { targetOf(it) } ?: return
        scrollTo(t, 0)
    }

    private fun glide(to: Int) {
        anim?.cancel()
        val from = scrollX
        // Already at the target, so no animation is started.
        if (from == to) return
        anim = ValueAnimator.ofInt(from, to).apply {
            // duration grows with the distance in dp, capped at 520ms
            val density = resources.displayMetrics.density
            val dist = abs(to - from).toFloat() / density
            // 400 px at density 2 is 200 dp, giving 260 + 70 = 330 ms; the cap is reached at about
            // 743 dp.
            duration = (260 + dist * 0.35f).toLong().coerceAtMost(520L)
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            start()
        }
    }
}
