/*
 * Draws a jigsaw puzzle in a single custom View and turns finger drags and an accessibility action
 * into placements on a JigsawModel.Puzzle. bind sizes the per-part pose arrays, layoutPuzzle
 * derives board and tray rectangles from the view size and fills eased targets from the puzzle's
 * stored fractional positions, and onDraw calls step to move current poses toward those targets
 * before drawing the board, outlines, pieces and sparks. Touches move the dragged piece directly;
 * endDrag either calls place, which marks the part placed and targets its slot, or writes the drop
 * point back into the puzzle. The puzzle's cx/cy fractions and placed flags persist, while the
 * pixel arrays are rebuilt on every bind and layout. Drawing, touch and demoDrag do nothing until
 * layoutPuzzle has set laidOut.
 */
package welvara.kids.v4

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import kotlin.math.abs
import kotlin.math.min
import welvara.kids.R

/**
 * The jigsaw surface: one View draws the board, slot outlines, loose pieces
 * and the drag. The board sits on the left, the tray strip on the right, and
 * both re-flow on size changes via [onSizeChanged].
 *
 * Interaction:
 *  - touch a piece to lift it, drag it to its outline and release: if the
 *    centre is near enough it snaps into place with a spark burst, otherwise
 *    it settles where it was dropped;
 *  - the dragged piece is drawn last with a drop shadow so it floats above
 *    the rest.
 *
 * Every moving value eases toward a target with a frame-rate independent
 * exponential blend, so no Animator is needed. Touch input is ignored until
 * shortly after the intro preview has finished.
 *
 * Cut geometry (tray scale, scatter, snapping) lives in [JigsawCut]; this
 * class draws and turns touches into model moves.
 */
class JigsawView(context: Context) : View(context) {

    /**
     * Receives onPick from startDrag and onSnap from place; onSolved is posted from step once the
     * solved outline has faded and nothing moves.
     */
    var listener: Listener? = null

    /** Builds the content description from (placed, total). */
    var describe: ((placed: Int, total: Int) -> CharSequence)? = null

    interface Listener {
        /** A piece was picked up. */
        fun onPick()

        /** A piece settled into its slot. [placed]/[total] for progress UI. */
        fun onSnap(placed: Int, total: Int)

        /** Outline just melted away: celebrate. */
        fun onSolved()
    }

    /**
     * Pixels per dp, used to turn every dp constant into view pixels.
     */
    private val density = resources.displayMetrics.density

    private var puzzle: JigsawModel.Puzzle? = null
    /**
     * Shadow bitmap of the part being dragged; set in startDrag, cleared by endDrag, bind and
     * unbind, and drawn only under the lifted piece.
     */
    private var shadow: Bitmap? = null

    // Live scene: current pose + eased target per part, in view px.
    private var curX = FloatArray(0)
    private var curY = FloatArray(0)
    private var curS = FloatArray(0)
    private var tgtX = FloatArray(0)
    private var tgtY = FloatArray(0)
    private var tgtS = FloatArray(0)
    /**
     * Placed parts in the order they snapped, so later placements draw over earlier ones; bind
     * rebuilds it from the placed flags in index order.
     */
    private val placedOrder = ArrayList<Int>()
    private var laidOut = false

    /**
     * Index of the part under the finger, or -1; step leaves this part's x and y alone so it
     * tracks the finger.
     */
    private var dragging = -1
    /**
     * Pointer id that owns the drag, so lifting some other finger does not drop the piece.
     */
    private var dragPointer = -1
    /**
     * Grip offset in full-scale piece pixels: touching 20 px right of centre on a piece at scale
     * 0.5 stores 40, and the move handler subtracts it at the piece's current scale from the
     * finger position.
     */
    private var gripX = 0f
    private var gripY = 0f
    /**
     * 1 while unsolved and eased to 0 after the last placement; under 0.01 the whole image
     * replaces the pieces.
     */
    private var outlineAlpha = 1f
    private var outlineTarget = 1f
    /**
     * Keeps onSolved to a single call; bind sets it when the bound puzzle is already solved.
     */
    private var solvedNotified = false
    /**
     * Uptime in ms until which step holds every piece on its slot; inputAfter is the uptime before
     * which touches are swallowed.
     */
    private var previewUntil = 0L
    private var inputAfter = 0L

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Alpha is set in bind from JigsawCut.ghostAlpha and draws the faint target picture on the
     * board.
     */
    private val ghostPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val boardPaint = Paint().apply { color = 0xFFF9F5FF.toInt() }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFF9F5FF.toInt()
        strokeJoin = Paint.Join.ROUND
    }
    private val slotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFF776493.toInt()
        alpha = 110
    }
    private val shadowPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        color = 0x66000000
    }

    /**
     * mutate gives this view its own drawable state, because bounds, tint and alpha are changed
     * here.
     */
    private val frame: Drawable? =
        ContextCompat.getDrawable(context, R.drawable.bg_v4_board)?.mutate()
    private val sparkle: Drawable? =
        ContextCompat.getDrawable(context, R.drawable.ic_v4_star_small)?.mutate()
    /** Gold sparkle tint. */
    private val sparkleGold = 0xFFFFCB39.toInt()

    /**
     * Board and tray rectangles in view pixels, recomputed by layoutPuzzle.
     */
    private val boardRect = RectF()
    private val trayRect = RectF()
    /**
     * boardScale maps puzzle render pixels to view pixels; trayScale is the extra shrink applied
     * to loose pieces resting in the tray.
     */
    private var boardScale = 1f
    private var trayScale = 1f

    /**
     * One sparkle: origin, direction in radians, start uptime, and whether it is tinted gold or
     * white.
     */
    private class Spark(val x: Float, val y: Float, val angle: Float, val start: Long, val gold: Boolean)
    private val sparks = ArrayList<Spark>(24)

    /**
     * Id returned by ViewCompat.addAccessibilityAction, or -1 when no action is registered.
     */
    private var placeAction = -1

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /** Replaces the accessibility action that places the first loose piece;
     *  a null [label] only removes it. */
    fun setPlaceAction(label: CharSequence?) {
        // The field is reset to -1 after removal so a null label leaves no stale id behind.
        if (placeAction != -1) {
            ViewCompat.removeAccessibilityAction(this, placeAction)
            placeAction = -1
        }
        if (label == null) return
        // The action places the lowest-index loose part, first ending any drag of that part
        // without a snap check; it returns false once nothing is left.
        placeAction = ViewCompat.addAccessibilityAction(this, label) { _, _ ->
            val p = puzzle
            val part = p?.let { m -> m.parts.indices.firstOrNull { !m.placed[it] } }
            if (part != null) {
                if (dragging == part) endDrag(false)
                place(part)
                true
            } else false
        }
    }

    /**
     * Bind a (possibly shared/cached) puzzle and reset interaction state.
     */
    fun bind(p: JigsawModel.Puzzle) {
        // Current poses stay at zero until layoutPuzzle runs, and onDraw refuses to draw before
        // then.
        puzzle = p
        val n = p.parts.size
        curX = FloatArray(n); curY = FloatArray(n); curS = FloatArray(n)
        tgtX = FloatArray(n); tgtY = FloatArray(n); tgtS = FloatArray(n)
        placedOrder.clear()
        for (i in 0 until n) if (p.placed[i]) placedOrder.add(i)
        dragging = -1
        shadow = null
        // A puzzle that is bound already solved starts with its outline gone and does not
        // celebrate again.
        solvedNotified = p.solved
        outlineTarget = if (p.solved) 0f else 1f
        outlineAlpha = outlineTarget
        ghostPaint.alpha = (JigsawCut.ghostAlpha(p.pieces) * 255).toInt()
        laidOut = false
        // An unsized view is laid out later from onSizeChanged.
        if (width > 0 && height > 0) layoutPuzzle()
        invalidate()
    }

    /** Fills [out] with the current centre and the slot centre of the first
     *  loose piece. False when there is none, the board is not laid out yet,
     *  or a drag is in progress. */
    fun demoDrag(out: FloatArray): Boolean {
        // [out] needs at least four slots: 0 and 1 receive the current centre, 2 and 3 the slot
        // centre.
        val p = puzzle ?: return false
        if (!laidOut || dragging >= 0) return false
        val i = p.parts.indices.firstOrNull { !p.placed[it] } ?: return false
        out[0] = curX[i]; out[1] = curY[i]
        out[2] = slotX(p, i); out[3] = slotY(p, i)
        return true
    }

    /**
     * The pose arrays are kept; onDraw and onTouchEvent return early while puzzle is null.
     */
    fun unbind() {
        puzzle = null
        shadow = null
        sparks.clear()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keep positions stable across size changes: only re-flow the board
        // geometry; stored tray positions and the placed set survive.
        if (dragging >= 0) endDrag(snapCheck = false)
        laidOut = false
        if (puzzle != null) layoutPuzzle()
    }

    private fun layoutPuzzle() {
        val p = puzzle ?: return
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        val pad = 14f * density
        val inset = FRAME_DP * density
        val gap = pad
        // Board takes 60% of the width; the tray region is the leftover strip.
        val boardMaxW = w * BOARD_SHARE - pad - inset * 2
        val boardMaxH = h - pad * 2 - inset * 2
        // The board takes the smaller of the width and height fits, with a floor so narrow views
        // never give zero or negative scale. Example at density 1, view 1000x600, render 1000x750:
        // boardMaxW 566, boardMaxH 552, scale 0.566, board 566x424.5 at (24, 87.75).
        boardScale = min(boardMaxW / p.renderW, boardMaxH / p.renderH).coerceAtLeast(0.01f)
        val bw = p.renderW * boardScale
        val bh = p.renderH * boardScale
        val bx = pad + inset + (boardMaxW - bw) / 2f
        val by = (h - bh) / 2f
        boardRect.set(bx, by, bx + bw, by + bh)
        // The frame wraps the board by the inset on every side, plus an extra 5 dp at the bottom.
        frame?.setBounds((boardRect.left - inset).toInt(), (boardRect.top - inset).toInt(),
            (boardRect.right + inset).toInt(), (boardRect.bottom + inset + density * 5f).toInt())

        // The tray runs from just past the framed board to the right padding and spans the full
        // padded height.
        val tx0 = boardRect.right + inset + gap
        trayRect.set(tx0, pad, w - pad, h - pad)

        // Scale so a fully-loaded tray fits the strip; pieces are drawn at this
        // scale while loose and grow back to 1.0 only when snapped into place.
        val baseW = (p.pieceW + JigsawCut.tabExtent(p.pieceW, p.pieceH) * 2) * boardScale
        val baseH = (p.pieceH + JigsawCut.tabExtent(p.pieceW, p.pieceH) * 2) * boardScale
        val loose = p.parts.indices.filter { !p.placed[it] }
        // The tray scale is computed for every part rather than only loose ones, so it stays the
        // same as pieces get placed.
        trayScale = JigsawCut.trayScale(p.parts.size, trayRect.width(), trayRect.height(), baseW, baseH)

        // Loose pieces without a stored position get scattered into the strip
        // once; otherwise the stored positions are reused.
        if (loose.any { p.cx[it].isNaN() }) {
            // Scatter returns x,y pairs relative to the tray; they are stored as fractions of the
            // view size, so they survive later size changes.
            val scatter = JigsawCut.scatter(
                loose.size, trayRect.width(), trayRect.height(),
                baseW * trayScale, baseH * trayScale, p.scatterSeed
            )
            loose.forEachIndexed { i, part ->
                p.cx[part] = (trayRect.left + scatter[i * 2]) / w
                p.cy[part] = (trayRect.top + scatter[i * 2 + 1]) / h
            }
        }

        // Placed parts target their slot at full size. Loose parts map their fractions to pixels,
        // take trayScale inside the tray and 1 elsewhere, and are clamped so their body stays in
        // view. Current values are copied straight from the targets, so a layout does not animate.
        for (i in p.parts.indices) {
            if (p.placed[i]) {
                tgtX[i] = slotX(p, i); tgtY[i] = slotY(p, i); tgtS[i] = 1f
            } else {
                val px = p.cx[i] * w
                val py = p.cy[i] * h
                tgtS[i] = restScale(px, py)
                tgtX[i] = clampX(px, tgtS[i])
                tgtY[i] = clampY(py, tgtS[i])
            }
            curX[i] = tgtX[i]; curY[i] = tgtY[i]; curS[i] = tgtS[i]
        }

        // Intro preview: if the complete photo has not been shown yet, briefly
        // snap everything to its slot and hold, so "what the picture looked
        // like" is the first thing the child sees; then eased scatter restores
        // the tray state. Also gives input a startle-free warm-up window.
        if (!p.introShown && !p.solved) {
            // introShown lives on the model, so the preview runs once per puzzle even across
            // rebinds. Poses are forced onto the slots and, once the 1400 ms hold ends, step eases
            // them back out; input starts 650 ms after that.
            p.introShown = true
            previewUntil = SystemClock.uptimeMillis() + 1400L
            inputAfter = previewUntil + 650L
            for (i in p.parts.indices) {
                curX[i] = slotX(p, i); curY[i] = slotY(p, i); curS[i] = 1f
            }
        }

        // Stroke widths track density once per layout instead of per draw.
        edgePaint.strokeWidth = EDGE_DP * density
        slotPaint.strokeWidth = SLOT_DP * density
        slotPaint.pathEffect = DashPathEffect(floatArrayOf(7f * density, 6f * density), 0f)

        laidOut = true
        // Progress text is refreshed because bind and resizes can change what is placed.
        updateDescription()
    }

    /**
     * Centre of the part's grid cell on the board; slotY does the same for the row.
     */
    private fun slotX(p: JigsawModel.Puzzle, i: Int): Float =
        boardRect.left + (p.parts[i].col + 0.5f) * p.pieceW * boardScale

    private fun slotY(p: JigsawModel.Puzzle, i: Int): Float =
        boardRect.top + (p.parts[i].row + 0.5f) * p.pieceH * boardScale

    /**
     * Piece body size without tabs, used for hit boxes, clamping and the snap test.
     */
    private fun bodyW(p: JigsawModel.Puzzle) = p.pieceW * boardScale
    private fun bodyH(p: JigsawModel.Puzzle) = p.pieceH * boardScale

    /**
     * Example: a piece dropped inside the tray rests at trayScale, while one dropped on the board
     * keeps full size.
     */
    private fun restScale(x: Float, y: Float) = if (trayRect.contains(x, y)) trayScale else 1f

    /**
     * Half width works out to 0.5 × bodyW × s, and clampCentre receives the full width; with no
     * puzzle x is returned unchanged.
     */
    private fun clampX(x: Float, s: Float): Float {
        val hw = (puzzle ?: return x).let { 0.5f * bodyW(it) * s }
        return JigsawCut.clampCentre(x, hw * 2, width.toFloat())
    }

    private fun clampY(y: Float, s: Float): Float {
        val hh = (puzzle ?: return y).let { 0.5f * bodyH(it) * s }
        return JigsawCut.clampCentre(y, hh * 2, height.toFloat())
    }

    // ------------------------------------------------------------ rendering

    override fun onDraw(canvas: Canvas) {
        val p = puzzle ?: return
        if (!laidOut) return
        // Poses advance before drawing, so this frame shows the eased positions.
        val stepping = step()

        // 1. Board: plain page + the destination (ghost, then revealed
        //    photo) + outlines.
        frame?.draw(canvas)
        canvas.drawRect(boardRect, boardPaint)
        // The ghost image shows only while unsolved; after solving, the pieces and then the full
        // image take over.
        if (ghostPaint.alpha > 0 && !p.solved) {
            canvas.drawBitmap(p.image, null, boardRect, ghostPaint)
        }
        // Once solved and the outline has faded, one full-image bitmap replaces all the pieces and
        // slot outlines.
        if (p.solved && outlineAlpha <= 0.01f) {
            canvas.drawBitmap(p.image, null, boardRect, bitmapPaint)
        } else {
            // Every empty slot gets a dashed outline.
            for (i in p.parts.indices) {
                if (!p.placed[i]) {
                    drawOutlineAt(canvas, p, i, slotX(p, i), slotY(p, i), slotPaint)
                }
            }
            // 2. Settled pieces first, then loose ones, dragged piece last so
            //    it always floats above.
            for (i in placedOrder) drawPiece(canvas, p, i, lifted = false)
            // p.order holds loose parts in stacking order; startDrag moves a picked part to its
            // end.
            for (i in p.order) if (!p.placed[i] && i != dragging) {
                drawPiece(canvas, p, i, lifted = false)
            }
            if (dragging >= 0) drawPiece(canvas, p, dragging, lifted = true)
        }

        // 3. Celebration sparkles on top of everything.
        val sparking = drawSparks(canvas)
        // Frames are requested only while something eases or sparks remain, after which drawing
        // stops until the next invalidate.
        if (stepping || sparking) postInvalidateOnAnimation()
    }

    /**
     * Draws one part around its current centre. The canvas is scaled to render pixels, then
     * shifted by half a piece plus margin so the part bitmap, whose margin holds the tabs, is
     * centred on the pose.
     */
    private fun drawPiece(canvas: Canvas, p: JigsawModel.Puzzle, i: Int, lifted: Boolean) {
        val part = p.parts[i]
        val s = curS[i] * boardScale
        canvas.save()
        canvas.translate(curX[i], curY[i])
        canvas.scale(s, s)
        canvas.translate(-(p.pieceW / 2f + p.margin), -(p.pieceH / 2f + p.margin))
        val sh = shadow
        if (lifted && sh != null) {
            // Shadow displaced down-right: reads as height without a depth
            // renderer. Scaled to stay ~6dp at screen scale under the piece.
            val off = SHADOW_DP * density / s
            canvas.drawBitmap(sh, off * 0.5f, off, shadowPaint)
        }
        canvas.drawBitmap(part.bitmap, 0f, 0f, bitmapPaint)
        if (outlineAlpha > 0.01f) {
            // Dividing by the scale keeps the edge a flat 2dp on screen
            // whatever the piece size.
            edgePaint.alpha = (EDGE_ALPHA * outlineAlpha).toInt()
            // The shared paint's layout-time stroke width is restored after each scaled draw.
            val saved = edgePaint.strokeWidth
            edgePaint.strokeWidth = EDGE_DP * density / s
            canvas.drawPath(part.outline, edgePaint)
            edgePaint.strokeWidth = saved
        }
        canvas.restore()
    }

    /**
     * Same transform as drawPiece but always at board scale, because slots never shrink.
     */
    private fun drawOutlineAt(canvas: Canvas, p: JigsawModel.Puzzle, i: Int, cx: Float, cy: Float, paint: Paint) {
        val s = boardScale
        canvas.save()
        canvas.translate(cx, cy)
        canvas.scale(s, s)
        canvas.translate(-(p.pieceW / 2f + p.margin), -(p.pieceH / 2f + p.margin))
        // Same screen-space stroke trick as pieces.
        val saved = paint.strokeWidth
        paint.strokeWidth = saved / s
        canvas.drawPath(p.parts[i].outline, paint)
        paint.strokeWidth = saved
        canvas.restore()
    }

    /** Advance eased motion by frame delta; returns true while anything moves. */
    private fun step(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Returning true during the hold keeps frames coming so the scatter starts right on time.
        if (now < previewUntil) return true // untouched during the intro hold
        // lastFrame of 0 marks the first frame after idling, which assumes 16 ms; gaps are clamped
        // to 1..50 ms so a stall cannot make pieces jump.
        val dtMs = if (lastFrame == 0L) 16L else (now - lastFrame).coerceIn(1L, 50L)
        lastFrame = now
        // Per-frame exponential blend (frame-rate independent) toward target.
        val k = 1f - kotlin.math.exp(-dtMs.toFloat() / TAU_MS)
        var moving = false
        for (i in curX.indices) {
            if (i != dragging) {
                curX[i] += (tgtX[i] - curX[i]) * k
                curY[i] += (tgtY[i] - curY[i]) * k
            }
            curS[i] += (tgtS[i] - curS[i]) * k
            // Below 0.5 px and 0.003 in scale a part snaps exactly to its target so the loop can
            // end; the dragged part keeps its finger position.
            if (abs(tgtX[i] - curX[i]) > 0.5f || abs(tgtY[i] - curY[i]) > 0.5f ||
                abs(tgtS[i] - curS[i]) > 0.003f
            ) moving = true else if (i != dragging) {
                curX[i] = tgtX[i]; curY[i] = tgtY[i]; curS[i] = tgtS[i]
            }
        }
        if (abs(outlineTarget - outlineAlpha) > 0.01f) {
            // The outline fades more slowly than pieces move.
            val kk = 1f - kotlin.math.exp(-dtMs.toFloat() / FADE_TAU_MS)
            outlineAlpha += (outlineTarget - outlineAlpha) * kk
            moving = true
        } else outlineAlpha = outlineTarget
        val p = puzzle
        // onSolved waits until the puzzle is solved, the outline has faded and nothing moves; it
        // is posted so the listener runs outside onDraw.
        if (p != null && p.solved && !solvedNotified && outlineAlpha <= 0.01f && !moving) {
            solvedNotified = true
            post { listener?.onSolved() }
        }
        // Resetting lastFrame means the next motion after idle starts with a nominal 16 ms step.
        if (!moving) lastFrame = 0L
        return moving
    }

    private var lastFrame = 0L

    /**
     * Sparks are walked backwards so removeAt does not skip any. Age runs 0..1 over SPARK_MS, the
     * distance grows from 18 to 64 dp, and size and alpha shrink; at age 0.5 a spark sits 41 dp
     * out with a 7.5 dp half-size at half alpha.
     */
    private fun drawSparks(canvas: Canvas): Boolean {
        if (sparks.isEmpty()) return false
        val d = sparkle ?: return false
        val now = SystemClock.uptimeMillis()
        val sizeBase = 20f * density
        for (i in sparks.indices.reversed()) {
            val s = sparks[i]
            val age = (now - s.start) / SPARK_MS.toFloat()
            if (age >= 1f) {
                sparks.removeAt(i)
            } else {
                val travel = (18f + 46f * age) * density
                val x = s.x + travel * Math.cos(s.angle.toDouble()).toFloat()
                val y = s.y + travel * Math.sin(s.angle.toDouble()).toFloat()
                val size = sizeBase * (1f - 0.5f * age) / 2f
                d.setBounds((x - size).toInt(), (y - size).toInt(), (x + size).toInt(), (y + size).toInt())
                d.setTint(if (s.gold) sparkleGold else 0xFFFFFFFF.toInt())
                d.alpha = (255 * (1f - age)).toInt().coerceIn(0, 255)
                d.draw(canvas)
            }
        }
        return sparks.isNotEmpty()
    }

    /**
     * Seven sparks spread around the circle, each turned a further 0.35 rad per index, alternating
     * gold and white; on API 26+ none are added when animators are disabled.
     */
    private fun burst(x: Float, y: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ValueAnimator.areAnimatorsEnabled()
        ) return // animations are turned off system-wide
        val now = SystemClock.uptimeMillis()
        repeat(7) { i ->
            sparks.add(Spark(x, y, (i / 7f * 2f * Math.PI + i * 0.35).toFloat(), now, i % 2 == 0))
        }
    }

    // ---------------------------------------------------------------- touch

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Always returns true so the gesture stream keeps arriving; events are consumed but
        // ignored with no puzzle, before layout, once solved, or before inputAfter.
        val p = puzzle ?: return true
        if (!laidOut || p.solved || SystemClock.uptimeMillis() < inputAfter) return true
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Drop any earlier pick, then pick the topmost loose piece
                // under the finger (later in order = drawn later = on top).
                if (dragging >= 0) endDrag(snapCheck = false)
                val hit = hitTest(p, e.x, e.y)
                if (hit >= 0) {
                    // Stops a scrolling parent from intercepting the drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    startDrag(p, hit, e.getPointerId(0), e.x, e.y)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging < 0) return true
                val idx = e.findPointerIndex(dragPointer)
                // findPointerIndex gives a negative index when the owning pointer is no longer in
                // the event.
                if (idx < 0) return true
                val s = curS[dragging]
                // The target is set equal to the pose so step does not pull the piece back while
                // or after it is dragged.
                curX[dragging] = clampX(e.getX(idx) - gripX * s, s)
                curY[dragging] = clampY(e.getY(idx) - gripY * s, s)
                tgtX[dragging] = curX[dragging]; tgtY[dragging] = curY[dragging]
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (dragging >= 0 && e.getPointerId(e.actionIndex) == dragPointer) {
                    endDrag(snapCheck = true)
                }
            }
            MotionEvent.ACTION_UP -> if (dragging >= 0) endDrag(snapCheck = true)
            // A cancelled gesture drops the piece where it is, with no snap.
            MotionEvent.ACTION_CANCEL -> if (dragging >= 0) endDrag(snapCheck = false)
        }
        return true
    }

    /**
     * Walks the stacking order from the top so the uppermost loose piece wins. Example: body width
     * 100 at scale 0.5 gives a half-width of 28.75 with HIT_GROW.
     */
    private fun hitTest(p: JigsawModel.Puzzle, x: Float, y: Float): Int {
        // Lenient hit box; the topmost loose piece wins.
        for (oi in p.order.indices.reversed()) {
            val i = p.order[oi]
            if (p.placed[i]) continue
            val hw = 0.5f * bodyW(p) * curS[i] * HIT_GROW
            val hh = 0.5f * bodyH(p) * curS[i] * HIT_GROW
            if (abs(x - curX[i]) <= hw && abs(y - curY[i]) <= hh) return i
        }
        return -1
    }

    private fun startDrag(p: JigsawModel.Puzzle, i: Int, pointer: Int, x: Float, y: Float) {
        dragging = i
        dragPointer = pointer
        // Moving the part to the end of order draws it above the other loose pieces after release
        // too; tgtS 1 grows it to full size while held.
        p.order.remove(i); p.order.add(i)
        tgtS[i] = 1f
        // Offset to the touch point in UNSCALED piece px so the grip stays
        // proportional if the lift animation is mid-flight.
        val s = 1f / curS[i].coerceAtLeast(0.01f)
        gripX = (x - curX[i]) * s
        gripY = (y - curY[i]) * s
        shadow = p.parts[i].shadow
        listener?.onPick()
        invalidate()
    }

    /**
     * Drag state is cleared first, so even the early return leaves no drag behind. JigsawCut.snaps
     * decides from the centre-to-slot offset and the body size.
     */
    private fun endDrag(snapCheck: Boolean) {
        val p = puzzle
        val i = dragging
        dragging = -1
        dragPointer = -1
        shadow = null
        if (p == null || i < 0) return
        if (snapCheck && JigsawCut.snaps(
                curX[i] - slotX(p, i), curY[i] - slotY(p, i), bodyW(p), bodyH(p)
            )
        ) {
            place(i)
        } else {
            // Settle gently where dropped (clamped into the view); a piece
            // left on the board behaves like a tray piece.
            tgtX[i] = curX[i]; tgtY[i] = curY[i]
            tgtS[i] = restScale(curX[i], curY[i])
            tgtX[i] = clampX(tgtX[i], tgtS[i])
            tgtY[i] = clampY(tgtY[i], tgtS[i])
            // The settled position is stored as view fractions so layoutPuzzle can restore it.
            p.cx[i] = tgtX[i] / width; p.cy[i] = tgtY[i] / height
            invalidate()
        }
    }

    /**
     * Marks the part placed, moves it from the loose order to placedOrder, targets its slot at
     * full size and stores the slot as its fractions. Calling it for an already placed part does
     * nothing.
     */
    private fun place(i: Int) {
        val p = puzzle ?: return
        if (p.placed[i]) return
        p.placed[i] = true
        p.order.remove(i); placedOrder.add(i)
        tgtX[i] = slotX(p, i); tgtY[i] = slotY(p, i); tgtS[i] = 1f
        p.cx[i] = tgtX[i] / width; p.cy[i] = tgtY[i] / height
        burst(tgtX[i], tgtY[i])
        if (p.solved) {
            // The outline fade to 0 later drives the full-image swap and onSolved in step.
            outlineTarget = 0f
            // Nothing is left to place.
            setPlaceAction(null)
        }
        listener?.onSnap(p.placedCount, p.parts.size)
        updateDescription()
        invalidate()
    }

    private fun updateDescription() {
        val p = puzzle ?: return
        // A null describe callback clears the content description.
        contentDescription = describe?.invoke(p.placedCount, p.parts.size)
    }

    /** Ends any drag without snapping and clears sparks. */
    fun pauseInteraction() {
        // Also called on detach, so a piece is never left lifted.
        if (dragging >= 0) endDrag(snapCheck = false)
        sparks.clear()
    }

    override fun onDetachedFromWindow() {
        pauseInteraction()
        super.onDetachedFromWindow()
    }

    private companion object {
        /** Share of width given to the board (rest = trays). */
        const val BOARD_SHARE = 0.6f
        const val FRAME_DP = 10f
        /**
         * Time constants in ms for the exponential blends: pieces use TAU_MS, the outline fade
         * uses FADE_TAU_MS.
         */
        const val TAU_MS = 55f
        const val FADE_TAU_MS = 110f
        const val EDGE_ALPHA = 215f
        /** Piece edge stroke width, in dp. */
        const val EDGE_DP = 2f
        const val SPARK_MS = 520L
        /** Lift shadow offset, in dp. */
        const val SHADOW_DP = 6f
        /** Slot-outline stroke width, in dp. */
        const val SLOT_DP = 2f
        /** Hit box growth when picking a piece. */
        const val HIT_GROW = 1.15f
    }
}
