/*
 * Piece geometry for the jigsaw: the grid for a piece count, one tab per inner edge chosen from the
 * seed, the cubic outline of each piece, and the tray rules (scale, scatter, clamping, snapping)
 * that JigsawView applies.
 */
package welvara.kids.v4

import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

/**
 * A cols x rows cut. Every inner edge has a tab on one side and the matching blank on the other;
 * border edges are flat.
 */
class JigsawCut private constructor(
    val cols: Int,
    val rows: Int,
    /** [row][col]: the edge under the cell; +1 when the upper piece has the tab, -1 the blank. */
    private val hTabs: Array<IntArray>,
    /** [row][col]: the edge right of the cell; +1 when the left piece has the tab, -1 the blank. */
    private val vTabs: Array<IntArray>,
) {
    val count: Int get() = cols * rows

    /** Pieces run row by row: with 3 columns, piece 4 is col 1, row 1. */
    fun col(i: Int): Int = i % cols
    fun row(i: Int): Int = i / cols

    /**
     * Clockwise outline in the cell's frame (cell top-left at 0,0): a start x,y, then six values
     * per cubic, as JigsawModel.toPath reads it. Tabs reach up to tabExtent outside the cell.
     */
    fun outline(col: Int, row: Int, pw: Float, ph: Float): FloatArray {
        val s = min(pw, ph)
        val out = arrayListOf(0f, 0f)
        edge(out, 0f, 0f, 1f, 0f, pw, if (row == 0) 0 else -hTabs[row - 1][col], s)
        edge(out, pw, 0f, 0f, 1f, ph, if (col == cols - 1) 0 else vTabs[row][col], s)
        edge(out, pw, ph, -1f, 0f, pw, if (row == rows - 1) 0 else hTabs[row][col], s)
        edge(out, 0f, ph, 0f, -1f, ph, if (col == 0) 0 else -vTabs[row][col - 1], s)
        return out.toFloatArray()
    }

    /**
     * Appends the cubics of one edge from (ax, ay) along the unit direction (dx, dy). The outward
     * normal of a clockwise outline is (dy, -dx); sign +1 bulges out, -1 cuts in, 0 is flat. The
     * tab is centred and symmetric, so the neighbour walking the edge the other way traces the
     * same curve.
     */
    private fun edge(
        out: MutableList<Float>, ax: Float, ay: Float, dx: Float, dy: Float,
        len: Float, sign: Int, s: Float,
    ) {
        if (sign == 0) {
            for (k in 1..3) { out += ax + dx * len * k / 3f; out += ay + dy * len * k / 3f }
            return
        }
        for (k in TAB.indices step 2) {
            val along = if (k == TAB.size - 2) len else len / 2f + (TAB[k] - 0.5f) * s
            val off = TAB[k + 1] * s * sign
            out += ax + dx * along + dy * off
            out += ay + dy * along - dx * off
        }
    }

    companion object {
        /**
         * A tab on a unit edge from (0,0) to (1,0), bulging toward +y: four cubics (neck, bulb
         * half, bulb half, neck), mirror-symmetric about x = 0.5, reaching TAB_H.
         */
        private val TAB = floatArrayOf(
            0.30f, 0f, 0.50f, 0.02f, 0.40f, 0.10f,
            0.30f, 0.18f, 0.36f, 0.30f, 0.50f, 0.30f,
            0.64f, 0.30f, 0.70f, 0.18f, 0.60f, 0.10f,
            0.50f, 0.02f, 0.70f, 0f, 1f, 0f,
        )
        private const val TAB_H = 0.30f
        /** Share of the body size the dropped centre may be off its slot and still snap. */
        private const val SNAP = 0.3f
        /** Share of the tray the loose pieces fill, leaving gaps between them. */
        private const val TRAY_FILL = 0.9f

        /** 4 pieces cut 2x2, 6 pieces 3x2 (the card art is wider than tall), 9 pieces 3x3. */
        fun create(pieces: Int, seed: Long): JigsawCut {
            val (cols, rows) = when (pieces) {
                4 -> 2 to 2
                6 -> 3 to 2
                9 -> 3 to 3
                else -> throw IllegalArgumentException("pieces: $pieces")
            }
            val rnd = Random(seed)
            fun side() = if (rnd.nextBoolean()) 1 else -1
            return JigsawCut(
                cols, rows,
                Array(rows - 1) { IntArray(cols) { side() } },
                Array(rows) { IntArray(cols - 1) { side() } },
            )
        }

        /** How far a tab reaches past the cell edge, in the same units as pw and ph. */
        fun tabExtent(pw: Float, ph: Float): Float = TAB_H * min(pw, ph)

        /** Opacity 0..1 of the ghost picture on the board: more pieces, more help. */
        fun ghostAlpha(pieces: Int): Float = 0.12f + 0.02f * pieces

        /**
         * Scale at which n pieces of size pw x ph (tabs included) fit the w x h tray in the best
         * grid; never above 1.
         */
        fun trayScale(n: Int, w: Float, h: Float, pw: Float, ph: Float): Float =
            ((1..n).maxOf { fit(it, n, w, h, pw, ph) } * TRAY_FILL).coerceAtMost(1f)

        /**
         * Centres (x,y pairs, relative to the tray) for n pieces of size pw x ph: one cell each
         * of the best grid, cells shuffled by the seed, each nudged within its cell's spare room.
         */
        fun scatter(n: Int, w: Float, h: Float, pw: Float, ph: Float, seed: Long): FloatArray {
            val c = (1..n).maxBy { fit(it, n, w, h, pw, ph) }
            val r = (n + c - 1) / c
            val cw = w / c
            val ch = h / r
            val jx = (cw - pw).coerceAtLeast(0f) / 2f
            val jy = (ch - ph).coerceAtLeast(0f) / 2f
            val rnd = Random(seed)
            val cells = (0 until c * r).shuffled(rnd)
            val out = FloatArray(n * 2)
            for (i in 0 until n) {
                out[i * 2] = (cells[i] % c + 0.5f) * cw + (rnd.nextFloat() * 2f - 1f) * jx
                out[i * 2 + 1] = (cells[i] / c + 0.5f) * ch + (rnd.nextFloat() * 2f - 1f) * jy
            }
            return out
        }

        /** Keeps a body of the given size inside 0..bound; one too big is centred. */
        fun clampCentre(c: Float, size: Float, bound: Float): Float =
            if (size >= bound) bound / 2f else c.coerceIn(size / 2f, bound - size / 2f)

        /** True when the centre is within SNAP of the body size from its slot on both axes. */
        fun snaps(dx: Float, dy: Float, bodyW: Float, bodyH: Float): Boolean =
            abs(dx) <= bodyW * SNAP && abs(dy) <= bodyH * SNAP

        /** Scale at which n pieces fit w x h in c columns. */
        private fun fit(c: Int, n: Int, w: Float, h: Float, pw: Float, ph: Float): Float =
            min(w / (c * pw), h / ((n + c - 1) / c * ph))
    }
}
