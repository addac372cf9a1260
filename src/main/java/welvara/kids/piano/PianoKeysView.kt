/*
 * Draws a row of eight coloured keys, turns touches and accessibility clicks into key presses
 * reported through the listener, and animates the feedback. onSizeChanged lays out keyRects and
 * the stroke and text sizes, and onDraw then reads keyRects, pressedCount, flashUntil, glowPhase
 * and the note list. Touch handling maps pointers to keys through keyAt and adjusts pressedCount.
 * flash, celebrate and accessibility clicks instead set flashUntil deadlines. keyRects is shared
 * by drawing, hit testing and the accessibility helper, so every layout change must also refresh
 * the helper.
 */
package welvara.kids.piano

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.AttributeSet
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import kotlin.math.min
import kotlin.math.max
import kotlin.math.sin
import welvara.kids.R

/**
 * Eight rounded piano keys, each with a word plate and optional artwork.
 * Pressed keys sink and send up floating notes; the next key to play
 * ([glowKey]) gets a pulsing ripple, a frame and an arrow. Supports
 * multi-touch, slide-to-play and accessibility virtual views.
 */
class PianoKeysView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    // --- geometry -----------------------------------------------------------

    private val density = resources.displayMetrics.density

    // --- colours --------------------------------------------------------------

    private val keyColors = intArrayOf(
        R.color.pn_key_red,
        R.color.pn_key_orange,
        R.color.pn_key_yellow,
        R.color.pn_key_green,
        R.color.pn_key_turquoise,
        R.color.pn_key_blue,
        R.color.pn_key_purple,
        R.color.pn_key_magenta,
    ).map {
        // Colours are resolved once at construction, and the list order fixes the colour of key
        // index 0 to 7.
        ContextCompat.getColor(context, it)
    }.toIntArray()
    /**
     * Darker and slightly more saturated than the face: a saturation of 0.5 becomes 0.5 × (1 + 0.3
     * × 0.4) = 0.56, and a value of 1.0 becomes 0.70. Floating notes reuse this colour.
     */
    private val edgeColors = IntArray(KEYS) { shade(keyColors[it], 0.70f) }  // the plinth
    /**
     * Only a little darker: a saturation of 0.5 becomes 0.524 and the value is multiplied by 0.88.
     */
    private val downColors = IntArray(KEYS) { shade(keyColors[it], 0.88f) }  // pressed face

    private val inkColor = ContextCompat.getColor(context, R.color.pn_ink)

    // --- data -------------------------------------------------------------------

    private val labels = arrayOfNulls<CharSequence>(KEYS)
    /**
     * Filled from the spoken list, falling back to the label, and read by the accessibility node.
     */
    private val descriptions = arrayOfNulls<CharSequence>(KEYS)
    /**
     * The view does not recycle these bitmaps; drawPlate skips any that are already recycled.
     */
    private val art = arrayOfNulls<Bitmap>(KEYS)

    // --- state ----------------------------------------------------------------

    private val keyRects = Array(KEYS) { RectF() }
    /**
     * A key counts as down while its count is above zero, and release clamps the count at zero.
     */
    private val pressedCount = IntArray(KEYS)     // two hands can hold one key
    /**
     * Holds uptimeMillis deadlines, and a key draws as down while now is before its deadline.
     */
    private val flashUntil = LongArray(KEYS)      // flash end times
    /**
     * A value of -1 means the pointer is tracked but over no key. Pointers absent from the map are
     * untracked, and lookups use -2 as the default for them.
     */
    private val pointerKey = SparseIntArray()     // pointerId -> key index

    var listener: Listener? = null

    /** Which key is guided to next, or -1. */
    var glowKey = -1
        set(value) {
            // The setter starts or stops the glow animator through updateGlowMotion before
            // redrawing.
            field = value
            updateGlowMotion()
            invalidate()
        }

    /** Stronger ripple, frame and arrow for the guided key. */
    var strongGlow = false
        set(value) {
            field = value
            invalidate()
        }

    // --- reusable paints/objects — allocated once, never inside onDraw() ----

    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val platePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.pn_plate)
    }
    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private val frameWhite = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private val frameInk = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = inkColor
    }
    private val pressFrame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private val arrowFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val arrowEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = inkColor
        strokeJoin = Paint.Join.ROUND
    }
    private val arrow = Path()
    private val box = RectF()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkColor
        textAlign = Paint.Align.CENTER
        typeface = safeTypeface()
    }
    private val artPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val notePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val tmp = RectF()
    private val src = Rect()
    private val fontMetrics = Paint.FontMetrics()

    /** Floating notes, each with its own spawn time. */
    private val notes = ArrayList<Note>(MAX_NOTES)

    /**
     * Exposes each key as a virtual view, so screen readers can focus and click keys one by one.
     */
    private val a11y = KeysHelper()

    init {
        isClickable = true
        isFocusable = true
        ViewCompat.setAccessibilityDelegate(this, a11y)
    }

    /** Bold app font, or the default bold face if it cannot be loaded. */
    private fun safeTypeface(): Typeface = try {
        // Font loading can throw, and any exception falls back to the default bold face.
        Typeface.create(ResourcesCompat.getFont(context, R.font.baloo), Typeface.BOLD)
    } catch (e: Exception) {
        Typeface.DEFAULT_BOLD
    }

    // --- data setup -----------------------------------------------------------

    /** Per-key word and spoken description; missing entries are allowed. */
    fun setLabels(names: List<CharSequence>, spoken: List<CharSequence>) {
        // Only the first KEYS entries are used; shorter lists leave the missing keys null.
        for (i in 0 until KEYS) {
            labels[i] = names.getOrNull(i)
            // A missing spoken entry falls back to the visible word.
            descriptions[i] = spoken.getOrNull(i) ?: names.getOrNull(i)
        }
        // Tells accessibility services to re-read the virtual nodes, so new descriptions are
        // announced.
        a11y.invalidateRoot()
        invalidate()
    }

    /** Per-key artwork; keys without an entry draw none. */
    fun setArt(bitmaps: List<Bitmap?>?) {
        // A null list clears the artwork on every key.
        for (i in 0 until KEYS) art[i] = bitmaps?.getOrNull(i)
        invalidate()
    }

    // --- things that make the key dance --------------------------------------

    /** Lights a key up for [ms]. */
    fun flash(key: Int, ms: Long) {
        // Out-of-range keys are ignored without error.
        if (key !in 0 until KEYS) return
        flashUntil[key] = SystemClock.uptimeMillis() + ms
        spawnNote(key)
        invalidate()
        // The extra 16 ms guarantees one frame after the deadline, so the key is redrawn back up.
        postInvalidateDelayed(ms + 16)
    }

    /** A staggered flash across every key. */
    fun celebrate() {
        val now = SystemClock.uptimeMillis()
        for (i in 0 until KEYS) {
            // Deadlines step by 140 ms, so key 0 ends at 140 ms and key 7 at 1120 ms: all keys go
            // down at once and pop back up from left to right.
            flashUntil[i] = now + 140L * (i + 1)
            spawnNote(i)
        }
        invalidate()
        // 8 × 140 + 16 = 1136 ms, which is just past the last key's deadline.
        postInvalidateDelayed(KEYS * 140L + 16L)
    }

    // --- measure / draw ------------------------------------------------------

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example at density 3 and w = 1080: side and gap are 24 px, and keyWidth = (1080 − 48 −
        // 168) / 8 = 108. Keys start 102 px down and end 12 px above the bottom.
        val side = SIDE_DP * density
        val gap = GAP_DP * density
        val glow = GLOW_ROOM_DP * density   // headroom for the bubbles + the arrow
        val top = glow
        val bottom = h - LIFT_DP * density
        val keyWidth = (w - 2 * side - gap * (KEYS - 1)) / KEYS
        for (i in 0 until KEYS) {
            val left = side + i * (keyWidth + gap)
            keyRects[i].set(left, top, left + keyWidth, bottom)
        }

        val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, resources.displayMetrics)
        // 34% of the key width, capped at 30sp. At density 3 that is 108 × 0.34 = 36.72 px, well
        // under 90 px. fitText shrinks from this size per label.
        textPaint.textSize = (keyWidth * 0.34f)
            .coerceAtMost(sp * 30f)
        // Stroke widths are set here rather than in onDraw, so drawing never recomputes them.
        ripplePaint.strokeWidth = 4f * density
        frameWhite.strokeWidth = 5f * density
        frameInk.strokeWidth = 2.5f * density
        pressFrame.strokeWidth = 3.5f * density
        arrowEdge.strokeWidth = 2.5f * density
        // Key bounds changed, so the virtual view bounds must be rebuilt.
        a11y.invalidateRoot()
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val lift = EDGE_DP * density
        val radius = 18f * density
        val guide = glowKey >= 0
        // Maps glowPhase through a sine into 0..1: phase 0 gives 0.5, 0.25 gives 1, and 0.75 gives
        // 0.
        val nudge = if (guide) {
            val s = sin(glowPhase * 2f * Math.PI).toFloat()
            0.5f + 0.5f * s
        } else 0f

        // Stays true while any flash is live, which keeps frames coming until it ends.
        var flashing = false
        for (i in 0 until KEYS) {
            val r = keyRects[i]
            // Touched and flashing keys look the same.
            val down = pressedCount[i] > 0 || flashUntil[i] > now
            flashing = flashing || flashUntil[i] > now
            // A guided key being pressed drops its ripple and frame and just shows as pressed.
            val guidedKey = guide && i == glowKey && !down

            if (guidedKey) drawRipple(canvas, r, radius)

            // The face sinks toward the plinth when down; the guided key bobs up.
            val sink = when {
                down -> lift * 0.7f
                guidedKey -> -4f * density * nudge
                else -> 0f
            }

            edgePaint.color = edgeColors[i]
            // The plinth top moves up with a guided bob so no gap opens under the face, but it
            // ignores a positive sink so pressed keys keep their plinth.
            tmp.set(r.left, r.top + lift + min(sink, 0f), r.right, r.bottom)
            canvas.drawRoundRect(tmp, radius, radius, edgePaint)

            facePaint.color = if (down) downColors[i] else keyColors[i]
            // The face bottom stops lift above the key bottom, which leaves a strip of plinth
            // showing below it.
            tmp.set(r.left, r.top + sink, r.right, r.bottom - lift + sink)
            canvas.drawRoundRect(tmp, radius, radius, facePaint)

            shinePaint.alpha = if (down) 40 else 70
            tmp.set(
                r.left + r.width() * 0.18f, r.top + sink + 8f * density,
                r.right - r.width() * 0.18f, r.top + sink + 20f * density,
            )
            canvas.drawRoundRect(tmp, 6f * density, 6f * density, shinePaint)

            // Drawn after the face and shine so the plate and word sit on top.
            drawPlate(canvas, i, r, sink, lift)

            // Pressed keys get a white frame; the arrow frame only shows on a
            // guided key that is not being touched.
            if (down) {
                // Inset by half the stroke so the frame sits inside the face.
                val inset = (pressFrame.strokeWidth / 2f) + density * 1.5f
                tmp.set(r.left + inset, r.top + sink + inset,
                    r.right - inset, r.bottom - lift + sink - inset)
                canvas.drawRoundRect(tmp, radius - inset, radius - inset, pressFrame)
            } else if (guidedKey) {
                drawNextFrame(canvas, r, radius, sink, lift, nudge)
            }
        }

        // The glow has its own animator, so this loop only keeps requesting frames for notes and
        // flashes.
        val noteLive = drawNotes(canvas, now)
        if (noteLive || flashing) postInvalidateOnAnimation()
    }

    private fun drawRipple(canvas: Canvas, r: RectF, radius: Float) {
        // Each cycle the ring grows from the key edge out to 11dp (16dp when strong) while its
        // alpha falls from 170 (230) to 0. The bottom grows only 30% as far.
        val spread = (if (strongGlow) 16f else 11f) * density * glowPhase
        ripplePaint.alpha = ((1f - glowPhase) * (if (strongGlow) 230 else 170)).toInt()
        tmp.set(r.left - spread, r.top - spread, r.right + spread, r.bottom + spread * 0.3f)
        canvas.drawRoundRect(tmp, radius + spread, radius + spread, ripplePaint)
    }

    private fun drawNextFrame(
        canvas: Canvas,
        r: RectF,
        radius: Float,
        sink: Float,
        lift: Float,
        nudge: Float,
    ) {
        // Layered frame: white over ink.
        val gap = frameWhite.strokeWidth / 2f
        val clearance = frameInk.strokeWidth / 2f + gap
        box.set(r.left - clearance - gap, r.top + sink - clearance - gap,
            r.right + clearance + gap, r.bottom + clearance)
        frameInk.alpha = 230
        canvas.drawRoundRect(box, clearance + radius + gap, clearance + radius + gap, frameInk)
        tmp.set(r.left - gap, r.top + sink - gap,
            r.right + gap, r.bottom - lift + sink + gap)
        // A weak glow pulses between 200 and 255 alpha with nudge, and a strong glow stays fully
        // opaque.
        frameWhite.alpha = if (strongGlow) 255 else (200 + 55 * nudge).toInt()
        canvas.drawRoundRect(tmp, radius + gap, radius + gap, frameWhite)

        // Arrow above the key.
        val span = min(r.width() * 0.50f, 34f * density)
        val height = span * 0.62f
        val cx = r.centerX()
        // The tip sits 6dp above the face and rises a further 4dp (7dp when strong) as nudge
        // peaks, so the downward-pointing triangle bobs above the key.
        val base = r.top + sink - 6f * density - nudge * (if (strongGlow) 7f else 4f) * density
        arrow.reset()
        arrow.moveTo(cx, base)
        arrow.lineTo(cx - span / 2f, base - height)
        arrow.lineTo(cx + span / 2f, base - height)
        arrow.close()
        // Fill first, then stroke, so the ink outline stays on top.
        canvas.drawPath(arrow, arrowFill)
        canvas.drawPath(arrow, arrowEdge)
    }

    private fun drawPlate(canvas: Canvas, i: Int, r: RectF, sink: Float, lift: Float) {
        val label = labels[i]

        // The word rests on its own pill below the artwork.
        val plateW = r.width() - 12f * density
        val plateH = max(34f * density, textPaint.textSize * 1.55f)
        // Sits 8dp above the face bottom and follows sink, so it sinks and bobs with the key.
        val plateBottom = r.bottom - lift + sink - 8f * density
        tmp.set(r.centerX() - plateW / 2f, plateBottom - plateH, r.centerX() + plateW / 2f, plateBottom)
        canvas.drawRoundRect(tmp, 12f * density, 12f * density, platePaint)

        // Word: scaled down to fit the plate width.
        if (label != null) {
            // fitText leaves the paint shrunk, so the size is restored at the end of this block
            // before the next key is drawn.
            fitText(label, plateW - 6f * density)
            textPaint.getFontMetrics(fontMetrics)
            // Centres the glyphs vertically on the plate, using the average of the negative ascent
            // and the positive descent.
            val ty = tmp.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2f
            canvas.drawText(label, 0, label.length, tmp.centerX(), ty, textPaint)
            textPaint.textSize = baseTextSize
        }

        // Artwork sits above the plate.
        val bitmap = art[i] ?: return
        if (bitmap.isRecycled) return
        // Room is the space from the face top to the plate, minus 14dp. The side is the smaller of
        // that room and the key width minus 10dp.
        val room = tmp.top - (r.top + sink) - 14f * density
        val artSide = min(room, r.width() - 10f * density)
        // Artwork that would be 12dp wide or less is left out.
        if (artSide <= 12f * density) return
        val artCx = r.centerX()
        val artCy = r.top + sink + 8f * density + room / 2f
        tmp.set(artCx - artSide / 2f, artCy - artSide / 2f, artCx + artSide / 2f, artCy + artSide / 2f)
        // The whole bitmap is scaled into the square, so a non-square image is stretched.
        src.set(0, 0, bitmap.width, bitmap.height)
        canvas.drawBitmap(bitmap, src, tmp, artPaint)
    }

    /**
     * Holds the layout text size captured by fitText, for restoring after each label.
     */
    private var baseTextSize = 0f

    /** Scale the label down until it fits [maxWidth], not below 9dp; the start size is kept for restoring. */
    private fun fitText(label: CharSequence, maxWidth: Float) {
        var size = textPaint.textSize
        baseTextSize = size
        // Steps down one dp per pass and re-measures each time. At density 3, 36.72 px goes to
        // 33.72, 30.72 and so on until the label fits. Since the loop only checks before each
        // step, the last step can end up to one dp below 9dp.
        while (size > 9f * density && textPaint.measureText(label, 0, label.length) > maxWidth) {
            size -= density
            textPaint.textSize = size
        }
    }

    /**
     * Returns whether any note is still alive, so onDraw knows whether to request another frame.
     */
    private fun drawNotes(canvas: Canvas, now: Long): Boolean {
        if (notes.isEmpty()) return false
        val size = 7f * density
        // Iterates backwards so that removeAt does not skip the next note.
        var i = notes.size - 1
        while (i >= 0) {
            val n = notes[i]
            // t runs from 0 to 1 over 760 ms. At 380 ms a note has swayed 11dp, risen 35dp and
            // faded to alpha 127.
            val t = (now - n.start) / NOTE_MS.toFloat()
            if (t >= 1f) {
                notes.removeAt(i)
            } else {
                val x = n.x + n.drift * t * 22f * density       // small sway
                val y = n.y - t * 70f * density                  // float up
                notePaint.color = n.color
                notePaint.alpha = ((1f - t) * 255).toInt()
                // A note: oval head, stem and flag.
                tmp.set(x - size, y - size * 0.75f, x + size, y + size * 0.75f)
                canvas.drawOval(tmp, notePaint)
                // The stem is 2.4dp wide and rises 3.2 head sizes from the head's right edge. The
                // flag sticks out 0.9 head sizes to the right of the stem, near its top.
                val stemTop = y - size * 3.2f
                canvas.drawRect(x + size - 2.4f * density, stemTop,
                    x + size, y, notePaint)
                canvas.drawRect(x + size - 2.4f * density, stemTop,
                    x + size + size * 0.9f, y - size * 2.5f, notePaint)
            }
            i--
        }
        return notes.isNotEmpty()
    }

    private fun spawnNote(key: Int) {
        // No notes are spawned when system animations are off.
        if (!animatorsEnabled()) return
        val r = keyRects[key]
        // Past 16 notes the oldest is dropped first.
        if (notes.size >= MAX_NOTES) notes.removeAt(0)
        // Parity of uptime / 7 picks a left or right sway, which varies the direction between
        // notes.
        val drift = if (SystemClock.uptimeMillis() / 7 % 2 == 0L) 1f else -1f
        // Notes start 30% of the way down the key in its plinth colour.
        notes.add(Note(r.centerX(), r.top + r.height() * 0.30f, edgeColors[key],
            SystemClock.uptimeMillis(), drift))
        postInvalidateOnAnimation()
    }

    /**
     * An animator duration scale of zero means the user turned animations off; a failed read
     * counts as enabled.
     */
    private fun animatorsEnabled(): Boolean = try {
        Settings.Global.getFloat(context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
    } catch (e: Throwable) {
        true
    }

    // --- input: multi-touch + slide-to-play ----------------------------------

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Keeps a scrolling parent from taking over a slide across the keys.
                parent?.requestDisallowInterceptTouchEvent(true)
                // A new first finger while pointers are still tracked means the last gesture ended
                // without UP or CANCEL.
                if (e.actionMasked == MotionEvent.ACTION_DOWN && pointerKey.size() > 0) {
                    releaseAll()   // clear pointers left over from a lost gesture
                }
                val idx = e.actionIndex
                // Extra pointers get no entry, so their later events find -2 and are skipped.
                if (pointerKey.size() >= MAX_POINTERS) return true
                val key = keyAt(e.getX(idx), e.getY(idx))
                // Stored even when the pointer is over no key (-1), so sliding onto a key later
                // presses it.
                pointerKey.put(e.getPointerId(idx), key)
                if (key >= 0) press(key)
            }

            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    val id = e.getPointerId(i)
                    val prev = pointerKey.get(id, -2)
                    if (prev == -2) continue
                    val now = keyAt(e.getX(i), e.getY(i))
                    // Sliding from key 2 to key 3 releases 2 and presses 3, which fires onKeyDown
                    // again.
                    if (now != prev) {
                        if (prev >= 0) release(prev)
                        pointerKey.put(id, now)
                        if (now >= 0) press(now)
                    }
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val idx = e.actionIndex
                // The key is read before the entry is deleted, so the right key gets released.
                val prev = pointerKey.get(e.getPointerId(idx), -2)
                pointerKey.delete(e.getPointerId(idx))
                if (prev >= 0) release(prev)
            }

            MotionEvent.ACTION_CANCEL -> releaseAll()
        }
        return true
    }

    /** Stuck-key guard: a lost UP/CANCEL must never freeze a key pressed. */
    fun releaseAll() {
        // Zeroes every count at once without calling the listener.
        pointerKey.clear()
        java.util.Arrays.fill(pressedCount, 0)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Setting -1 runs the glowKey setter, which cancels the animator.
        glowKey = -1
        notes.clear()
        releaseAll()
        super.onDetachedFromWindow()
    }

    /** Map a touch / virtual coordinate to the key under it (full column, gaps included). */
    fun keyAt(x: Float, y: Float): Int {
        // Only points outside the view give -1; any height inside the view maps to a column,
        // including the headroom.
        if (y < 0 || y > height || x < 0 || x > width) return -1
        for (i in 0 until KEYS) {
            val r = keyRects[i]
            // Gaps hit the nearer key.
            val leftEdge = if (i == 0) 0f else (keyRects[i - 1].right + r.left) / 2f
            val rightEdge = if (i == KEYS - 1) width.toFloat() else (r.right + keyRects[i + 1].left) / 2f
            if (x >= leftEdge && x < rightEdge) return i
        }
        return -1
    }

    private fun press(key: Int) {
        // Each press adds a note, notifies the listener and announces a click on that key's
        // virtual view.
        pressedCount[key]++
        spawnNote(key)
        listener?.onKeyDown(key)
        a11y.sendEventForVirtualView(key, AccessibilityEvent.TYPE_VIEW_CLICKED)
        invalidate()
    }

    private fun release(key: Int) {
        // Clamped so a release after releaseAll cannot go negative.
        pressedCount[key] = (pressedCount[key] - 1).coerceAtLeast(0)
        invalidate()
    }

    // --- glow animation ----------------------------------------------------------

    private var glowAnim: ValueAnimator? = null
    /**
     * Runs from 0 to 1 on the animator and stays 0 without one. With glowKey 0 or higher and
     * animations off, the ripple therefore sits still at the key edge.
     */
    private var glowPhase = 0f
    /**
     * Remembered so that an animator created later starts paused.
     */
    private var paused = false

    fun setPaused(p: Boolean) {
        paused = p
        if (p) glowAnim?.pause() else glowAnim?.resume()
    }

    private fun updateGlowMotion() {
        // The guidance only moves while a key is guided and animations are on.
        if (glowKey < 0 || !animatorsEnabled()) {
            glowAnim?.cancel()
            glowAnim = null
            glowPhase = 0f
            return
        }
        // Changing from one guided key to another keeps the running animator, so the pulse does
        // not restart.
        if (glowAnim != null) return
        // A linear ramp from 0 to 1 every 1100 ms, repeated forever, invalidating on each frame.
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = GLOW_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                glowPhase = it.animatedValue as Float
                invalidate()
            }
        }
        glowAnim = animator
        animator.start()
        // A paused view still creates the animator but freezes it immediately.
        if (paused) animator.pause()
    }

    // --- accessibility: every key is a reachable, spoken button --------------

    override fun dispatchHoverEvent(event: MotionEvent): Boolean =
        a11y.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    // Keyboard / D-pad navigation between keys goes through the helper first.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        a11y.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)

    /**
     * Forwarding focus lets the helper move accessibility focus to a key when the view gains
     * focus.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        a11y.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    private inner class KeysHelper : ExploreByTouchHelper(this@PianoKeysView) {

        /**
         * Maps any point on the view to its column; only points outside the view give INVALID_ID.
         */
        override fun getVirtualViewAt(x: Float, y: Float): Int = keyAt(x, y).takeIf { it >= 0 }
            ?: INVALID_ID

        override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
            // All eight keys are always listed, whether or not they have labels.
            for (i in 0 until KEYS) virtualViewIds.add(i)
        }

        override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
            val r = keyRects[virtualViewId]
            // Falls back to the label and then to an empty string, so a node always has a
            // description.
            node.contentDescription = descriptions[virtualViewId] ?: labels[virtualViewId] ?: ""
            node.className = "android.widget.Button"
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
            node.isClickable = true
            // Uses the key column, not the sunk face, truncated to whole pixels.
            node.setBoundsInParent(Rect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt()))
        }

        override fun onPerformActionForVirtualView(
            virtualViewId: Int,
            action: Int,
            arguments: Bundle?,
        ): Boolean {
            // Only clicks are handled. They flash the key for 220 ms and redraw 16 ms after it
            // ends, without changing pressedCount.
            if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) return false
            flashUntil[virtualViewId] = SystemClock.uptimeMillis() + 220L
            spawnNote(virtualViewId)
            listener?.onKeyDown(virtualViewId)
            invalidate()
            postInvalidateDelayed(236L)
            return true
        }
    }

    // --- listener ---------------------------------------------------------------

    interface Listener {
        /** Fired when a key is touched or clicked through accessibility. */
        fun onKeyDown(key: Int)
    }

    /**
     * Stores the spawn point, plinth colour, spawn uptime and a ±1 sway direction.
     */
    private class Note(var x: Float, var y: Float, var color: Int, var start: Long, var drift: Float)

    companion object {
        /**
         * The per-key arrays and the colour list are all sized by this.
         */
        const val KEYS = 8
        /** Pointers tracked at once; extra ones are ignored. */
        const val MAX_POINTERS = 4
        private const val MAX_NOTES = 16
        private const val NOTE_MS = 760L
        private const val GLOW_MS = 1_100L
        /**
         * Depth of the plinth under each face, in dp.
         */
        private const val EDGE_DP = 7f
        /**
         * Space kept under the keys, in dp.
         */
        private const val LIFT_DP = 4f
        const val SIDE_DP = 8f
        const val GAP_DP = 8f
        /** Headroom above the keys for bubbles and the next-key arrow. */
        private const val GLOW_ROOM_DP = 34f

        /**
         * Multiplies the value by factor and boosts saturation by (1 − factor) × 0.4, capped at 1,
         * keeping the original alpha.
         */
        private fun shade(color: Int, factor: Float): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            hsv[1] = min(1f, hsv[1] * (1f + (1f - factor) * 0.4f))
            hsv[2] *= factor
            return Color.HSVToColor(Color.alpha(color), hsv)
        }
    }
}
