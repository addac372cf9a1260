/*
 * Draws a chosen figure standing on a pedestal, with an optional friend beside it, and animates it
 * from timestamps rather than from state machines. The infinite ticker only forces a redraw every
 * frame. wave, speak and friendJump store SystemClock.uptimeMillis marks, and onDraw turns the
 * time since each mark into hops, blinks, tears and mouth frames. setCompanion or setCharacter
 * must run before anything is drawn. With a null companion, drawing goes through drawStatic with
 * no overlays. speak owns one MediaPlayer at a time, which stopSpeaking releases, including on
 * detach.
 */
package welvara.kids.v4

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.random.Random

/**
 * Draws a companion standing on a pedestal at the bottom of the view.
 * When a [friend] is set, it stands beside the companion and hops
 * after wave/speak or [friendJump]. The companion shows its waving
 * frame for a while after [wave], blinks, and while a clip plays its
 * mouth flutters when a mouth sheet is available.
 */
class CompanionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * FILTER_BITMAP smooths the figures, which are always drawn scaled down or up to fit the stand
     * height.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * drawPedestal changes this paint's shader, colour and style on every call, so it is kept
     * apart from the bitmap paint.
     */
    private val pedPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var companion: Buddy? = null
    private var body: Bitmap? = null
    private var wave: Bitmap? = null
    private var blink: Bitmap? = null
    private var mouth: Bitmap? = null

    // Optional character standing next to the companion (rig or plain).
    private var friend: Bitmap? = null

    private var crying = false

    private var waveUntil = 0L
    /**
     * Starting 10 s before uptime zero means now minus the mark is always past the 420 or 520 ms
     * hop window, so nothing jumps at startup.
     */
    private var hopStart = -10_000L
    private var friendHop = -10_000L
    /**
     * At 0 the first draw sees a huge dt, takes the reschedule branch and sets the first real
     * blink 2.5 to 5 s later.
     */
    private var nextBlinkAt = 0L
    private var nextMouthAt = 0L
    private var mouthFrame = -1          // -1 = no mouth overlay
    private var talking = false
    private var player: MediaPlayer? = null

    /**
     * The animated value is never read; the listener only invalidates, so onDraw runs every frame
     * while attached.
     */
    private val ticker = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2600; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { invalidate() }
    }

    fun setCompanion(c: Buddy) {
        // Passing the same buddy again skips decoding and leaves the blink schedule untouched.
        if (c == companion) return
        companion = c
        mouthFrame = -1
        // inScaled=false keeps the bitmaps at their file pixel size, so the blink and mouth
        // rectangles and the wave offsets, all in body pixels, line up once the canvas is scaled.
        val opts = BitmapFactory.Options().apply { inScaled = false }
        body = BitmapFactory.decodeResource(resources, c.body, opts)
        wave = BitmapFactory.decodeResource(resources, c.wave, opts)
        blink = BitmapFactory.decodeResource(resources, c.blink, opts)
        mouth = BitmapFactory.decodeResource(resources, c.mouth, opts)
        contentDescription = context.getString(c.nameRes)
        // The first blink comes 1.5 s after a switch.
        nextBlinkAt = SystemClock.uptimeMillis() + 1500
        invalidate()
    }

    /**
     * Switch the main figure: a character with a rig becomes the
     * companion, a plain picture is drawn without overlays.
     */
    fun setCharacter(ch: Character) {
        val rig = ch.rig
        if (rig != null) {
            setCompanion(rig)
            return
        }
        // A null companion routes onDraw to drawStatic; the cleared overlays are never drawn for
        // plain pictures.
        companion = null                // plain pictures get no overlays
        val opts = BitmapFactory.Options().apply { inScaled = false }
        body = BitmapFactory.decodeResource(resources, ch.image, opts)
        wave = null
        blink = null
        mouth = null
        contentDescription = context.getString(ch.name)
        invalidate()
    }

    /** Stand-by friend beside the companion (null = none). */
    fun setFriend(ch: Character?) {
        // A null character clears the friend, and mainCx then centres the main figure again.
        friend = ch?.let {
            BitmapFactory.decodeResource(resources, it.image,
                BitmapFactory.Options().apply { inScaled = false })
        }
        invalidate()
    }

    /** A small jump for the friend. */
    fun friendJump() { friendHop = SystemClock.uptimeMillis(); invalidate() }

    // The axis the main figure stands on: off-center beside the friend
    // (left of center in LTR, right of center in RTL where the friend is
    // at the left), or dead center with no friend.
    private fun mainCx(): Float = when {
        friend == null -> width / 2f
        layoutDirection == LAYOUT_DIRECTION_RTL -> width * 0.62f
        else -> width * 0.38f
    }

    // Draw the friend standing on the pedestal beside the main figure,
    // with a little jump after friendHop.
    private fun drawFriend(canvas: Canvas, standH: Float, now: Long) {
        val f = friend ?: return
        val cx = if (layoutDirection == LAYOUT_DIRECTION_RTL)
            width * 0.22f else width * 0.78f
        // The friend gets at most 40% of the stand height and 36% of the width; for example, with
        // standH 800 and width 1000, a 400×500 bitmap scales by min(0.64, 0.9) = 0.64.
        val s = minOf((standH * 0.40f) / f.height,
            (width * 0.36f) / f.width)
        val dw = f.width * s
        val dh = f.height * s
        val t = now - friendHop
        // A half-sine arc over 520 ms peaks at 260 ms, 9% of the view height up (negative y). A
        // mark set in the future gives a negative t, so the jump waits until then.
        val jy = if (t in 0L..520L)
            -kotlin.math.sin(t / 520.0 * Math.PI).toFloat() * height * 0.09f
        else 0f
        canvas.save()
        canvas.translate(cx - dw / 2f, standH - dh + jy)
        canvas.scale(s, s)
        canvas.drawBitmap(f, 0f, 0f, paint)
        canvas.restore()
    }

    /** Flutter the mouth while a word plays. */
    fun setTalking(on: Boolean) {
        talking = on
        // Turning talking off also drops the overlay, so the body's own mouth shows again.
        if (!on) mouthFrame = -1
        invalidate()
    }

    /** Closed-eyed crying face with falling tears. */
    fun setCrying(on: Boolean) { crying = on; invalidate() }

    /** Wave for a while (no audio), with a hop for both figures. */
    fun wave(ms: Long = 2200) {
        waveUntil = SystemClock.uptimeMillis() + ms
        hopStart = SystemClock.uptimeMillis()
        // The friend's hop starts 250 ms after the main one, so the two figures do not jump
        // together.
        friendHop = SystemClock.uptimeMillis() + 250
        invalidate()
    }

    /** Play a raw clip while talking; onDone runs when it ends or can't be loaded. */
    fun speak(clip: Int, onDone: (() -> Unit)? = null) {
        // A clip that is still playing is cut off and released here, and its onDone never runs.
        stopSpeaking()
        // Both a null return and a thrown exception count as unloadable, and the callback then
        // runs at once.
        val mp = runCatching { MediaPlayer.create(context, clip) }.getOrNull()
        if (mp == null) { onDone?.invoke(); return }
        player = mp
        talking = true
        hopStart = SystemClock.uptimeMillis()
        friendHop = SystemClock.uptimeMillis() + 350
        // The player is released before onDone runs, so the callback may start another clip.
        mp.setOnCompletionListener { stopSpeaking(); onDone?.invoke() }
        mp.start()
    }

    fun stopSpeaking() {
        talking = false
        mouthFrame = -1
        // stop is guarded because MediaPlayer throws IllegalStateException in some states; release
        // still runs.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        invalidate()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); ticker.start() }

    /**
     * Stopping speech here releases the player when the view leaves the window.
     */
    override fun onDetachedFromWindow() { ticker.cancel(); stopSpeaking(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        // Until a body is decoded nothing is drawn, not even the pedestal.
        val body = body ?: return
        val now = SystemClock.uptimeMillis()

        if (companion == null) {
            drawStatic(canvas, body, now)      // plain picture, no overlays
            return
        }

        val standH = height - drawPedestal(canvas)      // stand ON the pedestal
        // The figure fills the stand height unless the width limit is tighter: 62% of the width
        // with a friend, 98% without.
        val scale = minOf(standH / body.height,
            (width * (if (friend != null) 0.62f else 0.98f)) / body.width)
        val cx = mainCx()
        val dw = body.width * scale
        val left = cx - dw / 2f

        // The friend is drawn first, so the main figure overlaps it where they meet.
        drawFriend(canvas, standH, now)
        val top = standH - body.height * scale
        canvas.save()
        canvas.translate(left, top)
        canvas.scale(scale, scale)

        // Body / wave frame. The wave is its own full frame, so it is
        // drawn at its captured offset to line up with the body.
        val waving = now < waveUntil && wave != null
        // The offsets are negated so the wave frame, which is cropped differently, lands where the
        // body would.
        if (waving) canvas.drawBitmap(wave!!,
            -companion!!.waveOffsetX.toFloat(), -companion!!.waveOffsetY.toFloat(), paint)
        else canvas.drawBitmap(body, 0f, 0f, paint)

        // Blink: eyelid patches drawn over the eyes.
        val blinkBmp = blink
        if (blinkBmp != null) {
            // The timeline after nextBlinkAt is 0 to 70 ms half-closed, 70 to 160 ms closed, 160
            // to 230 ms half-closed, then the next blink is set 2.5 to 5 s away.
            val dt = now - nextBlinkAt
            val frame = when {
                dt < 0 -> null
                dt < 70 -> companion!!.blinkHalf
                dt < 160 -> companion!!.blinkClosed
                dt < 230 -> companion!!.blinkHalf
                else -> { nextBlinkAt = now + 2500 + Random.nextLong(2500); null }
            }
            // Crying faces keep the closed eyes and get tears instead.
            if (crying) for (p in companion!!.blinkClosed)
                canvas.drawBitmap(blinkBmp, p.first, p.second, paint)
            else frame?.forEach { (s, d) -> canvas.drawBitmap(blinkBmp, s, d, paint) }
        }

        if (crying) drawTears(canvas, companion!!, now)

        // Talking flutter.
        val mouthBmp = mouth
        if (talking && mouthBmp != null) {
            if (now >= nextMouthAt) {
                // A visible frame closes with a 1 in 4 chance; otherwise a random frame is picked,
                // possibly the same one again.
                mouthFrame = if (mouthFrame >= 0 && Random.nextInt(4) == 0) -1
                else Random.nextInt(companion!!.mouthFrames.size)
                // Frames change every 90 to 139 ms, since nextLong(50) gives 0 to 49.
                nextMouthAt = now + 90 + Random.nextLong(50)
            }
            if (mouthFrame >= 0) canvas.drawBitmap(mouthBmp,
                companion!!.mouthFrames[mouthFrame], companion!!.mouthDst, paint)
        }
        canvas.restore()
    }

    // Falling tears for the sad buddies: two droplets per eye,
    // cycling down past the eyelids so they read as crying, not blinking.
    private fun drawTears(canvas: Canvas, c: Buddy, now: Long) {
        for ((i, eye) in c.blinkClosed.withIndex()) {
            val dst = eye.second
            for (k in 0 until 2) {
                // Each drop cycles over 1600 ms. The second eye runs 420 ms later and the two
                // drops per eye 800 ms apart, so they fall half a cycle out of step.
                val phase = ((now + i * 420 + k * 800) % 1600) / 1600f
                val r = dst.width() * 0.13f
                // The first eye's drop sits a quarter in from its left edge, and every other eye's
                // drop a quarter in from its right edge.
                val x = if (i == 0) dst.left + dst.width() * 0.25f
                        else dst.right - dst.width() * 0.25f
                // A drop starts 15% of the eyelid height above its bottom and falls 2.2 eyelid
                // heights per cycle, fading from alpha 230 to 0.
                val y = dst.bottom - dst.height() * 0.15f + dst.height() * phase * 2.2f
                tearPaint.alpha = ((1f - phase) * 230).toInt()
                tearPath.reset()
                // A teardrop is a point at y − 2.2r joined by two quadratic curves through the
                // round bottom at y + r.
                tearPath.moveTo(x, y - r * 2.2f)
                tearPath.quadTo(x + r * 1.1f, y - r * 0.2f, x, y + r)
                tearPath.quadTo(x - r * 1.1f, y - r * 0.2f, x, y - r * 2.2f)
                canvas.drawPath(tearPath, tearPaint)
            }
        }
    }

    private val tearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF7FC8FF.toInt() }
    private val tearPath = Path()

    // Plain-picture mode: on the pedestal beside any friend, with a
    // gentle hop after wave/speak.
    private fun drawStatic(canvas: Canvas, b: Bitmap, now: Long) {
        val standH = height - drawPedestal(canvas)
        val scale = minOf(standH / b.height,
            (width * (if (friend != null) 0.62f else 0.98f)) / b.width)
        drawFriend(canvas, standH, now)
        val dw = b.width * scale
        val dh = b.height * scale
        val t = now - hopStart
        // Plain pictures hop a gentler 5% of the view height over 420 ms, peaking at 210 ms.
        val hop = if (t in 0L..420L)
            -kotlin.math.sin(t / 420.0 * Math.PI).toFloat() * height * 0.05f else 0f
        canvas.save()
        canvas.translate(mainCx() - dw / 2f, standH - dh + hop)
        canvas.scale(scale, scale)
        canvas.drawBitmap(b, 0f, 0f, paint)
        canvas.restore()
    }

    /**
     * Draw the stage pedestal: a soft contact shadow, the front rim
     * band, a pearly top ellipse and a bright top rim. Returns the
     * vertical space the pedestal occupies so the buddy scales into
     * what remains above it.
     */
    private fun drawPedestal(canvas: Canvas): Float {
        // A view of 4 px or less gets no pedestal, and the figure uses the full height.
        if (width <= 4 || height <= 4) return 0f
        val pedW = width * 0.74f
        // For example, width 1000 gives pedW 740 and pedH 192.4, with the ellipse resting on the
        // view's bottom edge.
        val pedH = pedW * 0.26f
        val cx = width / 2f
        val cy = height.toFloat()
        val rx = pedW / 2f
        val topCy = cy - pedH

        // The shader left from the previous call is cleared so the shadow uses the plain colour.
        pedPaint.shader = null
        // Ambient contact shadow.
        pedPaint.color = 0x55000000
        canvas.drawOval(cx - rx * 1.04f, cy - pedH * 0.55f,
            cx + rx * 1.04f, cy + pedH * 0.05f, pedPaint)
        // Front rim band (bottom).
        pedPaint.shader = LinearGradient(0f, topCy, 0f, cy,
            0xFFB86BFF.toInt(), 0xFF5B2CB8.toInt(), Shader.TileMode.CLAMP)
        canvas.drawOval(cx - rx, topCy + pedH * 0.32f, cx + rx, cy - 1f, pedPaint)
        // Top ellipse with a soft radial highlight, brighter at the center.
        pedPaint.shader = RadialGradient(cx, topCy + pedH * 0.2f, rx * 1.1f,
            intArrayOf(0xFFFFFFFF.toInt(), 0xFFE7D4FF.toInt(), 0xFFC9A6FF.toInt()),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        canvas.drawOval(cx - rx, topCy, cx + rx, cy - pedH * 0.32f, pedPaint)
        pedPaint.shader = null
        // Bright top rim.
        pedPaint.style = Paint.Style.STROKE
        pedPaint.strokeWidth = pedH * 0.05f
        pedPaint.color = 0xCCFFFFFF.toInt()
        canvas.drawOval(cx - rx + 2f, topCy + 2f, cx + rx - 2f, cy - pedH * 0.32f - 2f, pedPaint)
        // Fill is restored for the next frame's shadow. The figure then stands 0.66·pedH above the
        // bottom, which is 127 px for pedH 192.4, halfway down the top ellipse.
        pedPaint.style = Paint.Style.FILL

        // Buddy stands just above the rim, not sunk into the front face.
        return pedH - (pedH - pedH * 0.32f) * 0.5f
    }
}
