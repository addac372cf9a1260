/*
 * Chooses a section image by activity type and paints it behind both the content root and the
 * window, cropped to fill and darkened by a vertical gradient scrim. apply decodes the bitmap once
 * and shares it between two Artwork drawables. Each drawable computes its own matrix and gradient
 * when its bounds change, and draw uses them.
 */
package welvara.kids.v4

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import welvara.kids.ColoringActivity
import welvara.kids.ColoringCategoriesActivity
import welvara.kids.ColoringListActivity
import welvara.kids.LINKLINE
import welvara.kids.PianoActivity
import welvara.kids.R

/**
 * Full-screen section artwork drawn behind some activities in place of the shared stars decor.
 */
object SectionBackgrounds {

    /** The artwork for the activity's section, or null when it keeps the stars decor. */
    private fun resource(activity: Activity): Int? = when {
        // The first matching branch wins. Several activity types share one image, and any activity
        // not listed keeps the stars decor.
        activity is PuzzleActivity -> R.drawable.v4_bg_puzzle
        activity is MemoryActivity -> R.drawable.v4_bg_memory
        activity is VideosActivity -> R.drawable.v4_bg_videos
        activity is StoriesActivity -> R.drawable.v4_bg_stories
        activity is LearnHubActivity || activity is LessonsActivity -> R.drawable.v4_bg_learn
        activity is StoreActivity -> R.drawable.v4_bg_friends
        activity is ColoringActivity -> R.drawable.v4_bg_coloring
        activity is ColoringCategoriesActivity || activity is ColoringListActivity -> R.drawable.v4_bg_coloring
        activity is PianoActivity -> R.drawable.v4_bg_piano
        activity is LINKLINE -> R.drawable.v4_bg_matching
        else -> null
    }

    /** Sets the activity's artwork as the background of [root] and of the window and hides
     *  [decor]. Returns whether a background was applied. */
    fun apply(activity: Activity, root: View, decor: StarsView? = null): Boolean {
        val resId = resource(activity) ?: return false
        // When decoding fails, nothing is applied and the decor stays visible.
        val source = BitmapFactory.decodeResource(activity.resources, resId) ?: return false
        root.background = Artwork(source)
        // The window gets its own Artwork because a drawable holds a single set of bounds. Both
        // wrap the same bitmap.
        activity.window.setBackgroundDrawable(Artwork(source))
        decor?.visibility = View.GONE
        return true
    }

    /**
     * Draws [source] scaled to fill and centred, under a scrim that fades from the top down.
     */
    private class Artwork(private val source: Bitmap) : Drawable() {
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private val matrix = Matrix()
        private val scrim = Paint()

        override fun onBoundsChange(bounds: Rect) {
            // The larger of the two ratios makes the image cover the bounds and crops the
            // overflow. For example, a 1000x500 image in 800x800 bounds scales by 1.6 to 1600x800
            // and shifts left by 400.
            val scale = maxOf(bounds.width().toFloat() / source.width, bounds.height().toFloat() / source.height)
            matrix.setScale(scale, scale)
            matrix.postTranslate(
                bounds.left + (bounds.width() - source.width * scale) / 2f,
                bounds.top + (bounds.height() - source.height * scale) / 2f,
            )
            // Darkest at the top, fading out toward the bottom.
            val colors = intArrayOf(0x9930254A.toInt(), 0x4430254A, 0x2230254A)
            // The gradient runs in absolute coordinates from bounds.top to bounds.bottom, with its
            // middle stop at 28% of the height. CLAMP holds the end colours beyond those edges.
            scrim.shader = LinearGradient(
                0f, bounds.top.toFloat(), 0f, bounds.bottom.toFloat(),
                colors, floatArrayOf(0f, 0.28f, 1f), Shader.TileMode.CLAMP,
            )
        }

        override fun draw(canvas: Canvas) {
            canvas.save()
            // Clipping stops the cropped overflow of the scaled bitmap from drawing outside the
            // bounds.
            canvas.clipRect(bounds)
            canvas.drawBitmap(source, matrix, paint)
            // The scrim uses its own paint, so setAlpha and setColorFilter affect only the image
            // beneath it.
            canvas.drawRect(bounds, scrim)
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }
}
