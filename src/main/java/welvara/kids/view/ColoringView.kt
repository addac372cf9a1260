/*
 * Lets a user color a line drawing by touch. A decoded image becomes an editable bitmap, and each
 * touch point paints a round dab clipped to the region reached from the touch without crossing
 * dark outline pixels, then stamps a small star on top. setImageResource must run first, since
 * painting, undo and redo have no effect without a bitmap. Each finished stroke is copied into a
 * bounded history that undo and redo walk through, and getColoredBitmap hands out the live bitmap
 * being drawn on.
 */
package welvara.kids.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class ColoringView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var baseBitmap: Bitmap? = null
    /**
     * Strokes are painted into this bitmap, which is also what is drawn. Undo and redo replace it
     * with a fresh copy of a snapshot, so edits never touch stored history entries.
     */
    private var drawBitmap: Bitmap? = null
    /**
     * Rebuilt whenever drawBitmap is replaced, since a canvas keeps drawing into the bitmap it was
     * made for.
     */
    private var drawCanvas: Canvas? = null
    private var selectedColor: Int = Color.RED

    /**
     * Snapshots of the picture as loaded and after each stroke, at most 20; historyIndex is the one
     * on screen, -1 while empty.
     */
    private val history = mutableListOf<Bitmap>()
    private var historyIndex = -1

    /**
     * All of red, green and blue (0..255) must be below this for a pixel to count as outline; (40,
     * 40, 40) is outline, (40, 60, 40) is not.
     */
    private val boundaryThreshold = 50

    private var isDrawing = false
    /**
     * Bitmap coordinates of the last point painted in the current stroke, used to space out dabs.
     */
    private var lastX = -1
    private var lastY = -1
    /**
     * Minimum Manhattan distance in bitmap pixels before a move paints again: dx 2 and dy 1 sums
     * to 3 and is skipped, while dx 3 and dy 1 sums to 4 and paints.
     */
    private val dragThreshold = 4

    /**
     * Measured in bitmap pixels, so the on-screen size of a dab depends on how much the bitmap is
     * scaled.
     */
    private val brushRadius = 30

    /**
     * A resource that fails to decode leaves the current picture and history unchanged. Both
     * copies are mutable ARGB_8888, so setPixel works on them. History restarts with the fresh
     * picture as its only entry, the floor undo stops at.
     */
    fun setImageResource(resId: Int) {
        BitmapFactory.decodeResource(resources, resId)?.copy(Bitmap.Config.ARGB_8888, true)?.let {
            baseBitmap = it
            drawBitmap = it.copy(Bitmap.Config.ARGB_8888, true)
            drawCanvas = Canvas(drawBitmap!!)
            history.clear()
            historyIndex = -1
            saveState()
            invalidate()
        }
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
    }

    fun undo() {
        if (historyIndex > 0) {
            historyIndex--
            drawBitmap = history[historyIndex].copy(Bitmap.Config.ARGB_8888, true)
            drawCanvas = Canvas(drawBitmap!!)
            invalidate()
        }
    }

    fun redo() {
        if (historyIndex < history.size - 1) {
            historyIndex++
            drawBitmap = history[historyIndex].copy(Bitmap.Config.ARGB_8888, true)
            drawCanvas = Canvas(drawBitmap!!)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The bitmap is stretched to fill the view on each axis separately, which is why touches
        // are scaled per axis below.
        drawBitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bmpWidth = drawBitmap?.width ?: 1
        val bmpHeight = drawBitmap?.height ?: 1
        // Scales view coordinates to bitmap coordinates; a 1000 px wide bitmap in a 500 px wide
        // view maps x 120 to 240.
        val logicalX = (event.x * bmpWidth / width).toInt()
        val logicalY = (event.y * bmpHeight / height).toInt()

        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                lastX = logicalX
                lastY = logicalY
                paintAt(logicalX, logicalY)
                drawStar(logicalX, logicalY)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                if (isDrawing) {
                    val dx = logicalX - lastX
                    val dy = logicalY - lastY
                    if (abs(dx) + abs(dy) >= dragThreshold) {
                        lastX = logicalX
                        lastY = logicalY
                        paintAt(logicalX, logicalY)
                        drawStar(logicalX, logicalY)
                    }
                    true
                } else {
                    // Moves without a prior down in this view get the default handling.
                    super.onTouchEvent(event)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The finished stroke becomes the newest snapshot, the one undo steps back from.
                if (isDrawing) saveState()
                isDrawing = false
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    /**
     * Paints one dab in two passes. floodFrom first collects the pixels within the radius that are
     * reachable from the center, then the disc is scanned and only reached, non-outline pixels
     * take the color. Paint therefore does not jump across a line even where the disc overlaps a
     * neighbouring region, and a center on an outline pixel paints nothing.
     */
    private fun paintAt(cx: Int, cy: Int) {
        val bmp = drawBitmap ?: return
        val w = bmp.width
        val h = bmp.height
        val r = brushRadius
        val r2 = r * r
        floodFrom(bmp, cx, cy, r)

        // The bounding square is scanned with a squared-distance test, so no square roots are
        // needed; with r 30, a pixel at dx 20, dy 22 gives 884, within 900, and is painted.
        for (y in (cy - r)..(cy + r)) {
            for (x in (cx - r)..(cx + r)) {
                if (x in 0 until w && y in 0 until h) {
                    val dx = x - cx
                    val dy = y - cy
                    if (dx * dx + dy * dy <= r2) {
                        val pixel = bmp.getPixel(x, y)
                        if (!isBoundary(pixel) && isInsideShape(x, y)) {
                            bmp.setPixel(x, y, selectedColor)
                        }
                    }
                }
            }
        }
        invalidate()
    }

    private fun isBoundary(pixelColor: Int): Boolean {
        val red = Color.red(pixelColor)
        val green = Color.green(pixelColor)
        val blue = Color.blue(pixelColor)
        return red < boundaryThreshold && green < boundaryThreshold && blue < boundaryThreshold
    }

    private fun isInsideShape(x: Int, y: Int): Boolean {
        val bmp = drawBitmap ?: return false
        val pixel = bmp.getPixel(x, y)
        // reached is refilled by floodFrom for each dab, so this check is only meaningful inside
        // paintAt after that call.
        return !isBoundary(pixel) && (y * bmp.width + x) in reached
    }

    /** The pixels of the current dab that the touch reaches without crossing the outline. */
    private val reached = HashSet<Int>()

    private fun floodFrom(bmp: Bitmap, cx: Int, cy: Int, r: Int) {
        reached.clear()
        // An off-bitmap or outline center leaves reached empty, so the dab paints nothing.
        if (cx !in 0 until bmp.width || cy !in 0 until bmp.height || isBoundary(bmp.getPixel(cx, cy))) return
        // Breadth-first flood over the four neighbours, keyed by y * width + x. HashSet.add
        // returns false for a pixel already seen, which both removes duplicates and ends the
        // search, while the disc test keeps the search inside the brush.
        val queue = ArrayDeque(listOf(cx to cy)).also { reached.add(cy * bmp.width + cx) }
        while (queue.isNotEmpty()) {
            val (x, y) = queue.removeFirst()
            for ((nx, ny) in listOf(x + 1 to y, x - 1 to y, x to y + 1, x to y - 1)) {
                val dx = nx - cx
                val dy = ny - cy
                if (nx in 0 until bmp.width && ny in 0 until bmp.height && dx * dx + dy * dy <= r * r &&
                    !isBoundary(bmp.getPixel(nx, ny)) && reached.add(ny * bmp.width + nx)) queue.add(nx to ny)
            }
        }
    }

    /**
     * Snapshots after the current index are dropped first, so drawing after an undo discards what
     * redo could restore; with 3 entries at index 0, entries 2 and 1 go and the new snapshot
     * becomes index 1.
     */
    private fun saveState() {
        if (historyIndex < history.size - 1) {
            for (i in history.size - 1 downTo historyIndex + 1) {
                history.removeAt(i)
            }
        }
        drawBitmap?.let {
            val copy = it.copy(Bitmap.Config.ARGB_8888, true)
            history.add(copy)
            historyIndex = history.size - 1
        }
        // Past 20 entries the oldest is dropped and the index shifts down with it; after 21 adds
        // the index goes from 20 to 19, still the newest.
        if (history.size > 20) {
            history.removeAt(0)
            historyIndex--
        }
    }

    fun getColoredBitmap(): Bitmap? {
        // The live bitmap itself is returned, so later strokes change what the caller holds.
        return drawBitmap
    }

    // رسم نجمة عند نقطة معينة بلون أفتح من اللون الحالي
    private fun drawStar(x: Int, y: Int) {
        val canvas = drawCanvas ?: return
        val starColor = lightenColor(selectedColor, 0.4f) // اجعل اللون أفتح بنسبة 40%

        val paint = Paint().apply {
            color = starColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // دالة لرسم نجمة: نحسب 5 نقاط متساوية حول الدائرة
        val path = Path()
        val outerRadius = 6f
        val innerRadius = 2.4f

        // Outer tips sit 72 degrees apart starting straight up at -90, with each inner corner 36
        // degrees past its tip, giving ten vertices alternating 6 and 2.4 pixels from the point.
        for (i in 0 until 5) {
            val angle = Math.toRadians((-90 + i * 72).toDouble())
            val innerAngle = Math.toRadians((-90 + i * 72 + 36).toDouble())
            val xOuter = x + (outerRadius * cos(angle)).toFloat()
            val yOuter = y + (outerRadius * sin(angle)).toFloat()
            val xInner = x + (innerRadius * cos(innerAngle)).toFloat()
            val yInner = y + (innerRadius * sin(innerAngle)).toFloat()
            if (i == 0) path.moveTo(xOuter, yOuter) else path.lineTo(xOuter, yOuter)
            path.lineTo(xInner, yInner)
        }
        path.close()

        canvas.drawPath(path, paint)
        invalidate()
    }

    // دالة لتفتيح اللون الحالي بنسبة معينة
    private fun lightenColor(color: Int, factor: Float): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val alpha = Color.alpha(color)

        // Each channel moves 40% of the way to 255: red 200 becomes 200 + 55 * 0.4 = 222, and 0
        // becomes 102. Every star channel is therefore at least 102, so isBoundary never takes a
        // star for outline; alpha is kept.
        val lightRed = (red + (255 - red) * factor).toInt().coerceIn(0, 255)
        val lightGreen = (green + (255 - green) * factor).toInt().coerceIn(0, 255)
        val lightBlue = (blue + (255 - blue) * factor).toInt().coerceIn(0, 255)

        return Color.argb(alpha, lightRed, lightGreen, lightBlue)
    }
}
