/*
 * Hosts a coloring canvas that turns a line-art resource into an ink layer and a wall plane, then
 * edits a white paint layer of ARGB ints. load builds every buffer and must run first; nothing
 * responds to touch until px is filled. A touch becomes bitmap coordinates, then a fill, a stamp
 * or a run of brush dabs. Dabs stay inside a region found once per stroke by a 4-connected flood
 * that line pixels and their neighbours stop. Each edit copies changed rectangles into the paint
 * bitmap with pushPixels, and commit stores a full copy of px in UndoStack.
 */
package welvara.kids.v4

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * PAINT STUDIO canvas: a clean colored line-art illustration with real paint
 * tools — live brush dabs, a rainbow brush, kid-friendly shape stamps, an
 * eraser and tap-to-fill — plus undo/redo.
 *
 * Each picture carries a bundled line-art image whose dark, opaque pixels are the
 * printed lines. From it we derive two layers:
 *  - [lines]: the artwork redrawn as dark indigo strokes (always on top);
 *  - a "line mask" (opaque enough = wall): fills and dabs are confined to the
 *    area enclosed by the line art.
 * The flood keeps a pixel clear of the walls, which closes the hairline gaps the
 * downscaling introduces so a fill cannot leak out between two touching
 * outlines; a small morphological grow (2 px) then takes it up to the lines.
 *
 * Coloring happens on a separate "paint" bitmap that starts out plain white and
 * is drawn underneath the lines.
 *
 * Every tool stroke snapshots the whole paint layer onto an IntArray edit
 * stack; a fill or brush stroke that changed nothing is not recorded.
 */
class PaintStudioView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class Tool { FILL, BRUSH, RAINBOW, STAMP, ERASER }
    enum class Stamp { STAR, HEART, DOT }

    /**
     * Read on each ACTION_DOWN to choose fill, stamp or a stroke, and read again inside dab for
     * the color, so a change made mid-stroke applies to the next dab.
     */
    var tool: Tool = Tool.FILL
    var color: Int = 0xFFFF5A5F.toInt()
    var stamp: Stamp = Stamp.STAR
    /**
     * Any value other than 0 or 2 gives the medium radius, because radius() sends everything else
     * to its else branch.
     */
    var size: Int = 1                       // brush size: 0 small, 1 medium, 2 large
    /**
     * Called after every commit and after each undo or redo restore, so callers can refresh their
     * undo and redo buttons.
     */
    var onChanged: (() -> Unit)? = null

    private companion object {
        // longest side of the editable canvas (the other side keeps the aspect)
        const val EDGE = 1024
        // alpha at or above which a line-art pixel counts as a wall (blocks flood / dabs)
        const val LINE = 110
    }

    private var lines: Bitmap? = null
    private var paint: Bitmap? = null
    private var linesAlpha = ByteArray(0)   // per-pixel line darkness (0 empty .. 255 line)
    private var px = IntArray(0)            // current paint layer (white = uncolored)
    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL, so a whole stroke stays inside the region it
     * started in, even when the finger crosses a line.
     */
    private var mask: BooleanArray? = null  // region locked for the current stroke
    private val history = UndoStack()
    private var w = 0; private var h = 0
    private var stroking = false
    private var changedInStroke = false
    /**
     * Never reset between strokes, so the rainbow carries on from the hue the last stroke ended
     * on.
     */
    private var hue = 0f                    // rolling hue for the rainbow brush
    private var lastX = 0f; private var lastY = 0f

    private val dst = RectF()
    private val clip = Path()
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val paperPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** Load a picture (line-art resource) and reset to blank paper. */
    fun load(resId: Int) {
        val opts = BitmapFactory.Options().apply { inScaled = false }
        val raw = BitmapFactory.decodeResource(resources, resId, opts) ?: return
        // The longest side is scaled to EDGE, up or down; a 2048x1536 image gives scale 0.5 and a
        // 1024x768 canvas.
        val scale = EDGE.toFloat() / maxOf(raw.width, raw.height)
        w = (raw.width * scale).toInt().coerceAtLeast(1)
        h = (raw.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(raw, w, h, true)
        val pixels = IntArray(w * h)
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)
        // createScaledBitmap can hand back the source object when the size does not change, so
        // recycling it twice is avoided.
        if (scaled !== raw) scaled.recycle()
        raw.recycle()

        // line-art darkness plane + the ink bitmap redrawn from it
        linesAlpha = ByteArray(w * h)
        val ink = IntArray(w * h)
        for (i in pixels.indices) {
            val s = pixels[i]
            val lum = (Color.red(s) * 299 + Color.green(s) * 587 + Color.blue(s) * 114) / 1000
            // Darkness is inverted luminance times the pixel's alpha: opaque black gives 255,
            // white gives 0, mid-grey (lum 128) gives 127, which is at least LINE and so a wall;
            // transparent pixels always give 0.
            val a = (lum xor 255) * (s ushr 24) / 255
            linesAlpha[i] = a.toByte()
            ink[i] = (a shl 24) or 0x1E1030   // deep indigo ink, not pure black
        }
        lines = Bitmap.createBitmap(ink, w, h, Bitmap.Config.ARGB_8888)

        px = IntArray(w * h) { Color.WHITE }   // nothing colored yet = plain sheet
        paint = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            it.setPixels(px, 0, w, 0, 0, w, h)
        }
        // Stores the blank sheet as the first history state, so undo can never go back past it.
        history.reset(px, budgetCopies())
        mask = null
        stroking = false
        requestLayout()
        invalidate()
    }

    /**
     * Undo depth is budgeted against a quarter of the app heap: one history
     * snapshot costs w * h * 4 bytes, and the count is kept between 4 and 15.
     */
    private fun budgetCopies(): Int {
        // A 1024x768 canvas costs 3,145,728 bytes per copy; with a 256 MB heap the quarter budget
        // fits about 21 copies, which the clamp cuts to 15.
        val perCopyBytes = w.toLong() * h * 4
        val budget = Runtime.getRuntime().maxMemory() * 0.25
        return (budget / perCopyBytes).toInt().coerceIn(4, 15)
    }

    /** The colored layer alone (the editable state that must survive a swap). */
    fun colorLayer(): Bitmap? = paint

    /**
     * Restores a colored layer saved for an unfinished drawing, replacing the
     * fresh-blank one [load] just set up. Undo history restarts from the
     * restored state.
     */
    fun restoreColorLayer(saved: Bitmap) {
        // Only a bitmap matching the size load produced is accepted, and only after load has run;
        // anything else is ignored without an error.
        if (saved.width != w || saved.height != h || px.isEmpty()) return
        saved.getPixels(px, 0, w, 0, 0, w, h)
        pushPixels(0, 0, w, h)
        history.reset(px, budgetCopies())
    }

    fun canUndo() = history.canUndo()
    fun canRedo() = history.canRedo()
    fun undo() { history.undo()?.let { restore(it) } }
    fun redo() { history.redo()?.let { restore(it) } }

    /** Wipe all color back to a blank sheet (undoable). */
    fun clear() {
        if (px.isEmpty()) return
        px.fill(Color.WHITE)
        pushPixels(0, 0, w, h)
        commit()
    }

    /** Share of open (non-line) pixels that have color. */
    fun coloredRatio(): Float {
        if (px.isEmpty()) return 0f
        var openCount = 0; var colored = 0
        var i = 0
        while (i < px.size) {          // sparse sample: every 7th pixel
            if ((linesAlpha[i].toInt() and 0xFF) < LINE) { openCount++; if (px[i] != Color.WHITE) colored++ }
            i += 7
        }
        return if (openCount == 0) 0f else colored.toFloat() / openCount
    }

    /** Flattened artwork (paint layer with the lines on top). */
    fun export(): Bitmap? {
        val p = paint ?: return null
        val l = lines ?: return null
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawBitmap(p, 0f, 0f, null)
        c.drawBitmap(l, 0f, 0f, null)
        return out
    }

    private fun restore(state: IntArray) {
        // Copies the stored state into px rather than swapping arrays, so later edits never change
        // the snapshot kept in UndoStack.
        System.arraycopy(state, 0, px, 0, px.size)
        pushPixels(0, 0, w, h)
        onChanged?.invoke()
    }

    private fun commit() {
        history.push(px)
        onChanged?.invoke()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        var measuredWidth = MeasureSpec.getSize(widthSpec)
        var measuredHeight = MeasureSpec.getSize(heightSpec)
        val aspect = if (w > 0 && h > 0) w.toFloat() / h else 1f
        // Fits the largest box with the canvas aspect inside the given sizes; for a 1024x768
        // canvas and an 800x800 spec, 800/1.333 = 600 is not above 800, so the view measures
        // 800x600.
        if ((measuredWidth / aspect).toInt() > measuredHeight) measuredWidth = (measuredHeight * aspect).toInt()
        else measuredHeight = (measuredWidth / aspect).toInt()
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        dst.set(0f, 0f, width.toFloat(), height.toFloat())
        val corner = 22f * resources.displayMetrics.density
        // The path is rebuilt on every draw so the rounded corners (22 dp) follow the current view
        // size.
        clip.reset(); clip.addRoundRect(dst, corner, corner, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawRect(dst, paperPaint)
        paint?.let { canvas.drawBitmap(it, null, dst, bmpPaint) }
        lines?.let { canvas.drawBitmap(it, null, dst, bmpPaint) }
        canvas.restore()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (px.isEmpty() || width == 0) return false
        // Maps view coordinates to bitmap pixels; ux and uy stay fractional so dabs and stamps are
        // placed below pixel precision.
        val ux = e.x * w / width
        val uy = e.y * h / height
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                changedInStroke = false
                val sx = ux.toInt().coerceIn(0, w - 1)
                val sy = uy.toInt().coerceIn(0, h - 1)
                when (tool) {
                    // A fill that recolored nothing leaves changedInStroke false, so no duplicate
                    // history state is stored.
                    Tool.FILL -> { fill(sx, sy); if (changedInStroke) commit() }
                    // A stamp always commits, because stampAt sets changedInStroke without
                    // checking whether any pixel changed.
                    Tool.STAMP -> { stampAt(ux, uy); commit() }
                    else -> {
                        // brush / rainbow / eraser: lock the enclosed region, then dab
                        mask = regionAt(sx, sy)
                        // When no open pixel is found near the touch, stroking stays false and the
                        // MOVE and UP events for this gesture do nothing.
                        stroking = mask != null
                        lastX = ux; lastY = uy
                        if (stroking) dab(ux, uy)
                    }
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!stroking) return true
                // lay dabs at a fixed spacing so fast drags leave a solid line
                val dx = ux - lastX; val dy = uy - lastY
                val dist = hypot(dx, dy)
                // With the medium size on a 1024-wide canvas the radius is about 32.8, so the step
                // is about 11.5; a 40 px drag then lays 3 dabs at 1/3, 2/3 and the end.
                val step = (radius() * 0.35f).coerceAtLeast(2f)
                if (dist >= step) {
                    val dabs = (dist / step).toInt()
                    for (i in 1..dabs) dab(lastX + dx * i / dabs, lastY + dy * i / dabs)
                    // lastX and lastY move only when at least one dab was laid, so short moves add
                    // up until they reach a full step.
                    lastX = ux; lastY = uy
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (stroking) { stroking = false; mask = null; if (changedInStroke) commit() }
                parent?.requestDisallowInterceptTouchEvent(false)
                if (e.actionMasked == MotionEvent.ACTION_UP) performClick()
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Based on canvas width alone, so a tall picture gets thinner brushes than a wide one with the
     * same height.
     */
    private fun radius(): Float = w * when (size) {
        0 -> 0.018f; 2 -> 0.055f; else -> 0.032f
    }

    // ---- enclosed-region flood (the "fillable area") --------------------------

    /** Pixels enclosed by the line art containing (sx,sy); null if no open pixel is near. */
    private fun regionAt(sx: Int, sy: Int): BooleanArray? {
        val seed = nearestOpen(sx, sy) ?: return null
        val region = BooleanArray(w * h)
        // Each pixel is marked before it is pushed, so it enters the stack at most once and a
        // stack of w*h entries cannot overflow.
        val stack = IntArray(w * h)
        var top = 0
        stack[top++] = seed; region[seed] = true
        while (top > 0) {
            val idx = stack[--top]
            val x = idx % w; val y = idx / w
            if (x > 0 && !region[idx - 1] && clear(idx - 1)) { region[idx - 1] = true; stack[top++] = idx - 1 }
            if (x < w - 1 && !region[idx + 1] && clear(idx + 1)) { region[idx + 1] = true; stack[top++] = idx + 1 }
            if (y > 0 && !region[idx - w] && clear(idx - w)) { region[idx - w] = true; stack[top++] = idx - w }
            if (y < h - 1 && !region[idx + w] && clear(idx + w)) { region[idx + w] = true; stack[top++] = idx + w }
        }
        // the flood keeps a pixel off the lines, so the hairline gaps the downscale leaves stay
        // closed; growing then reaches back up to the lines
        repeat(2) { grow(region) }
        return region
    }

    private fun open(i: Int) = (linesAlpha[i].toInt() and 0xFF) < LINE

    /** Open, with no wall beside it. */
    private fun clear(i: Int): Boolean {
        val x = i % w
        return open(i) && (x == 0 || open(i - 1)) && (x == w - 1 || open(i + 1)) &&
            (i < w || open(i - w)) && (i + w >= w * h || open(i + w))
    }

    /** If (x,y) is a wall line, nudge to the nearest open pixel within a small ring. */
    private fun nearestOpen(x: Int, y: Int): Int? {
        if (open(y * w + x)) return y * w + x
        // Searches a square of half-width 2% of the width, at least 3 (20 on a 1024 canvas), and
        // keeps the open pixel with the smallest squared distance; on a tie the first one found in
        // row order wins.
        val r = (w * 0.02f).toInt().coerceAtLeast(3)
        var best: Int? = null; var bestD = Int.MAX_VALUE
        for (yy in -r..r) for (xx in -r..r) {
            val nx = x + xx; val ny = y + yy
            if (nx in 0 until w && ny in 0 until h) {
                val d = xx * xx + yy * yy
                if (d < bestD && open(ny * w + nx)) { bestD = d; best = nx + ny * w }
            }
        }
        return best
    }

    private fun grow(m: BooleanArray) {
        // New pixels are collected before any are set, so one call grows by exactly one pixel and
        // not in a chain across the row.
        val add = ArrayList<Int>()
        for (i in m.indices) {
            if (m[i]) continue
            val x = i % w; val y = i / w
            if ((x > 0 && m[i - 1]) || (x < w - 1 && m[i + 1]) ||
                (y > 0 && m[i - w]) || (y < h - 1 && m[i + w])) add.add(i)
        }
        for (i in add) m[i] = true
    }

    // ---- flood fill -----------------------------------------------------------

    /** Flood-fill the enclosed region under (sx,sy) with the current color. */
    private fun fill(sx: Int, sy: Int) {
        val region = regionAt(sx, sy) ?: return
        // the region is bounded by the line art only, never by colors painted earlier
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        // Pixels that already hold the color are skipped; only the bounding box of changed pixels
        // is sent to the bitmap.
        for (i in region.indices) if (region[i] && px[i] != color) {
            px[i] = color
            changedInStroke = true
            val x = i % w; val y = i / w
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        if (maxX >= 0) pushPixels(minX, minY, maxX - minX + 1, maxY - minY + 1)
    }

    // ---- brush / eraser / rainbow dab ------------------------------------------

    private fun dab(cx: Float, cy: Float) {
        val m = mask ?: return
        val c = when (tool) {
            Tool.ERASER -> Color.WHITE
            // The hue moves 4 degrees per dab, so 90 dabs go once round the color wheel.
            Tool.RAINBOW -> { hue = (hue + 4f) % 360f; Color.HSVToColor(floatArrayOf(hue, 0.75f, 1f)) }
            else -> color
        }
        val r = radius()
        val r2 = r * r
        val minX = max(0, (cx - r).toInt()); val maxX = min(w - 1, (cx + r).toInt())
        val minY = max(0, (cy - r).toInt()); val maxY = min(h - 1, (cy + r).toInt())
        for (yy in minY..maxY) {
            val dy = yy - cy
            var idx = yy * w + minX
            for (xx in minX..maxX) {
                val dx = xx - cx
                // Both the circle test and the locked mask must pass; pixels that already hold the
                // dab color are left as they are, so a stroke over matching color records nothing.
                if (dx * dx + dy * dy <= r2 && m[idx] && px[idx] != c) { px[idx] = c; changedInStroke = true }
                idx++
            }
        }
        // The box is clamped to the bitmap and is inclusive of maxX and maxY, which is why one is
        // added to the width and height.
        if (maxX >= minX && maxY >= minY) pushPixels(minX, minY, maxX - minX + 1, maxY - minY + 1)
    }

    // ---- kid-friendly stamps (rasterized with Canvas, cropped to the dab) ------

    private fun stampAt(cx: Float, cy: Float) {
        // Stamps are 2.4 times the brush radius, and unlike dabs they ignore the line mask, so
        // they can cover lines on the paint layer, which stay visible above.
        val r = radius() * 2.4f
        val path = Path()
        when (stamp) {
            Stamp.STAR -> for (i in 0 until 10) {
                // Ten points, 36 degrees apart starting straight up, alternate between the outer
                // radius and 0.45 of it, which makes a five-pointed star.
                val rr = if (i % 2 == 0) r else r * 0.45f
                val a = Math.toRadians((i * 36 - 90).toDouble())
                val x = cx + (rr * Math.cos(a)).toFloat(); val y = cy + (rr * Math.sin(a)).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            Stamp.HEART -> {
                path.moveTo(cx, cy + r * 0.9f)
                path.cubicTo(cx - r * 1.4f, cy - r * 0.1f, cx - r * 0.6f, cy - r * 1.1f, cx, cy - r * 0.35f)
                path.cubicTo(cx + r * 0.6f, cy - r * 1.1f, cx + r * 1.4f, cy - r * 0.1f, cx, cy + r * 0.9f)
            }
            Stamp.DOT -> path.addCircle(cx, cy, r * 0.7f, Path.Direction.CW)
        }
        path.close()

        // crop the Canvas raster to the shape's bounds so assignment is cheap
        val pad = r * 1.5f
        // Here maxX and maxY are exclusive and capped at w and h, so bw and bh are the crop's
        // width and height directly.
        val minX = max(0, (cx - pad).toInt()); val maxX = min(w, (cx + pad).toInt() + 1)
        val minY = max(0, (cy - pad).toInt()); val maxY = min(h, (cy + pad).toInt() + 1)
        if (maxX <= minX || maxY <= minY) return
        val bw = maxX - minX; val bh = maxY - minY
        val shape = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(shape)
        // The shift puts canvas-space path coordinates into the small bitmap, whose pixel (0,0) is
        // canvas (minX, minY).
        c.translate(-minX.toFloat(), -minY.toFloat())
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@PaintStudioView.color })
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The outline is the fill color lightened halfway toward white, at 0.12 of the stamp
            // radius.
            style = Paint.Style.STROKE; strokeWidth = r * 0.12f; color = lighten(this@PaintStudioView.color)
        })
        val shapePx = IntArray(bw * bh)
        shape.getPixels(shapePx, 0, bw, 0, 0, bw, bh)
        shape.recycle()
        for (yy in 0 until bh) for (xx in 0 until bw) {
            val s = shapePx[yy * bw + xx]
            val a = s ushr 24
            // Fully transparent pixels outside the anti-aliased shape leave the paint untouched.
            if (a == 0) continue
            val si = (minY + yy) * w + (minX + xx)
            px[si] = blend(px[si], s, a)
        }
        changedInStroke = true
        pushPixels(minX, minY, bw, bh)
    }

    private fun blend(dst: Int, src: Int, a: Int): Int {
        // Output is always opaque; at alpha 128, red 255 over white stays 255, and green 0 over
        // white gives 0*128/255 + 255*127/255 = 127.
        if (a >= 255) return (0xFF shl 24) or (src and 0xFFFFFF)
        val inv = 255 - a
        return Color.rgb(
            (Color.red(src) * a + Color.red(dst) * inv) / 255,
            (Color.green(src) * a + Color.green(dst) * inv) / 255,
            (Color.blue(src) * a + Color.blue(dst) * inv) / 255)
    }

    /**
     * Moves each channel halfway to 255 with integer division: 0xFF5A5F gives red 255, green
     * 90+82=172, blue 95+80=175.
     */
    private fun lighten(c: Int): Int = Color.rgb(
        Color.red(c) + (255 - Color.red(c)) / 2,
        Color.green(c) + (255 - Color.green(c)) / 2,
        Color.blue(c) + (255 - Color.blue(c)) / 2)

    // ---- bitmap sync ------------------------------------------------------------

    private fun pushPixels(x: Int, y: Int, rw: Int, rh: Int) {
        val p = paint ?: return
        // The offset y*w+x with stride w copies just the rw-by-rh rectangle of px into the same
        // place in the bitmap.
        p.setPixels(px, y * w + x, w, x, y, rw, rh)
        invalidate()
    }

    /**
     * Linear undo/redo for tool edits. Every snapshot is one drawing-change step
     * (a fill, a stamp or a whole brush stroke); once more than [cap] states are
     * held, the oldest one is dropped.
     */
    private class UndoStack {
        private val states = ArrayList<IntArray>()
        private var pos = -1
        private var cap = 10
        fun reset(first: IntArray, capacity: Int) {
            states.clear(); cap = capacity
            states.add(first.copyOf()); pos = 0
        }
        fun push(s: IntArray) {
            // A new edit after an undo drops every state above pos, so redo is lost once a new
            // change is made.
            while (states.size > pos + 1) states.removeAt(states.size - 1)
            states.add(s.copyOf()); pos++
            while (states.size > cap) { states.removeAt(0); pos-- }
        }
        fun canUndo() = pos > 0
        fun canRedo() = pos < states.size - 1
        /**
         * Returns the stored array itself, not a copy; restore only reads from it.
         */
        fun undo(): IntArray? = if (canUndo()) states[--pos] else null
        fun redo(): IntArray? = if (canRedo()) states[++pos] else null
    }
}
