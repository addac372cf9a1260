/*
 * Decodes a drawable at its pixel size, asks JigsawCut for a grid and piece outlines, and renders
 * each piece into its own padded bitmap by filling the outline with a shifted, clamped bitmap
 * shader over the shared image. The returned Puzzle holds that image, the pieces and mutable board
 * state. Centres start as NaN, placed flags start false and the stacking order starts as index
 * order. solved is derived from the placed flags. build is the entry point, and toPath is also
 * used by it while cutting.
 */
package welvara.kids.v4

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.annotation.DrawableRes
import kotlin.math.ceil

/**
 * Builds the jigsaw model: cuts one image into piece bitmaps with a shader and
 * keeps the board state (positions, placed flags, stacking order).
 */
object JigsawModel {

    /**
     * One cut piece whose bitmap and outline share a frame in which (margin, margin) corresponds
     * to the top-left corner of the piece's grid cell in the source image.
     */
    class Piece(
        val index: Int,
        val col: Int,
        val row: Int,
        val bitmap: Bitmap,   // ARGB_8888 rendered at native resolution
        val outline: Path,    // outline in the bitmap's local coordinates
        val shadow: Bitmap?,  // pre-computed alpha (at local coords)
    )

    class Puzzle(
        val source: String,
        val rotationIndex: Int,
        val pieces: Int,
        val cut: JigsawCut,
        val image: Bitmap,
        val pieceW: Float,
        val pieceH: Float,
        val margin: Float,
        val parts: List<Piece>,
        val scatterSeed: Long,
    ) {
        /**
         * Render size follows the decoded image's pixel size, not any screen size.
         */
        val renderW: Int get() = image.width
        val renderH: Int get() = image.height
        /**
         * NaN marks a piece that has not been given a board position yet.
         */
        val cx = FloatArray(parts.size) { Float.NaN }
        val cy = FloatArray(parts.size) { Float.NaN }
        val placed = BooleanArray(parts.size)
        /**
         * Holds piece indices, starting as 0 until n in index order.
         */
        val order: MutableList<Int> = parts.indices.toMutableList()
        /**
         * Counts the true flags on every read, so each access walks the whole array.
         */
        val placedCount: Int get() = placed.count { it }
        /**
         * True only when every piece is placed; with zero pieces it is true at once.
         */
        val solved: Boolean get() = placedCount == parts.size
        var finished = false
        var introShown = false
        var voiced = false
    }

    // ----- Build puzzle from a drawable -----
    fun build(
        resources: Resources,
        @DrawableRes drawable: Int,
        pieces: Int,
        seed: Long,
    ): Puzzle {
        // Keeps pixel dimensions unscaled, so piece sizes are computed from the real image pixels.
        val opts = BitmapFactory.Options().apply {
            inScaled = false          // native resolution, not density-scaled
        }
        // A failed decode throws IllegalArgumentException here instead of returning a puzzle.
        val bmp = requireNotNull(
            BitmapFactory.decodeResource(resources, drawable, opts)
        )
        // The source is the resource id written as a decimal string, and the rotation index is
        // always 0 on this path.
        return cut(drawable.toString(), 0, pieces, bmp, seed)
    }

    // ----- Cut the piece bitmaps from the shared image -----
    private fun cut(
        source: String,
        rotationIndex: Int,
        pieces: Int,
        image: Bitmap,
        scatterSeed: Long,
    ): Puzzle {
        val cut = JigsawCut.create(pieces, scatterSeed)
        // Example: a 1200-pixel-wide image cut into 4 columns gives pieceW = 300f.
        val pieceW = image.width.toFloat() / cut.cols
        val pieceH = image.height.toFloat() / cut.rows
        // Tab reach plus 2 pixels, rounded up; if tabExtent returned 45.3, margin is 48, and a
        // 300f piece gets outW = ceil(300 + 96) = 396.
        val margin = ceil(JigsawCut.tabExtent(pieceW, pieceH) + 2f)
        val outW = ceil(pieceW + 2 * margin).toInt()
        val outH = ceil(pieceH + 2 * margin).toInt()

        // CLAMP makes any path point outside the image take the nearest edge pixel instead of
        // leaving a gap.
        val shader = BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).also {
            it.shader = shader
        }
        // One matrix, shader and paint are reused for every piece; only the translation changes.
        val matrix = Matrix()

        val parts = ArrayList<Piece>(cut.count)
        for (i in 0 until cut.count) {
            val col = cut.col(i); val row = cut.row(i)
            val local = toPath(
                cut.outline(col, row, pieceW, pieceH), margin, margin,
            )
            val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            // Example: col 2, pieceW 300, margin 48 gives ox = -552, so image x 600 lands at
            // bitmap x 48.
            val ox = margin - col * pieceW
            val oy = margin - row * pieceH
            matrix.setTranslate(ox, oy)
            shader.setLocalMatrix(matrix)
            paint.shader = shader
            val canvas = Canvas(out)
            canvas.drawPath(local, paint)
            // Any throwable from extractAlpha leaves the piece without a shadow rather than
            // aborting the build.
            val shadow: Bitmap? = try {
                out.extractAlpha()
            } catch (_: Throwable) { null }
            parts.add(Piece(i, col, row, out, local, shadow))
        }
        return Puzzle(
            source, rotationIndex, pieces, cut, image,
            pieceW, pieceH, margin, parts, scatterSeed,
        )
    }

    // ----- Convert cubic list to Path, translated -----
    fun toPath(pts: FloatArray, dx: Float, dy: Float): Path {
        // Expects a start x,y followed by groups of six values per cubic; for 8 values this gives
        // moveTo plus one cubic. Fewer than 2 values yield an empty path, and a trailing group
        // shorter than six is ignored.
        val path = Path()
        if (pts.size < 2) return path
        var i = 0
        path.moveTo(pts[i++] + dx, pts[i++] + dy)
        while (i + 5 < pts.size) {
            path.cubicTo(
                pts[i++] + dx, pts[i++] + dy,
                pts[i++] + dx, pts[i++] + dy,
                pts[i++] + dx, pts[i++] + dy,
            )
        }
        // Closing joins the last cubic end back to the start point.
        path.close()
        return path
    }
}
