package welvara.kids.v4

import android.graphics.Rect
import android.graphics.RectF
import welvara.kids.R

/**
 * A companion's art and voice, as CompanionView, Talk and Cheer read them.
 *
 * Both share one layout, in file pixels: the body is 200×300; the wave frame is 240×320 with the
 * body's origin at ([waveOffsetX], [waveOffsetY]); the blink sheet is 80×40 (half-closed lid at
 * left, closed lid at right) and the mouth sheet holds four 60×30 frames side by side. The source
 * rects lie in those sheets, the destination rects in the body.
 */
enum class Buddy(
    val nameRes: Int,
    val body: Int,
    val wave: Int,
    val blink: Int,
    val mouth: Int,
    val hello: Int,
    val cheers: List<Int>,
) {
    LAYLA(R.string.v4_companion_layla, R.drawable.v4_layla_body, R.drawable.v4_layla_wave,
        R.drawable.v4_layla_blink, R.drawable.v4_layla_mouth,
        R.raw.v4_layla_hello, listOf(R.raw.v4_layla_cheer1, R.raw.v4_layla_cheer2)),
    SALIM(R.string.v4_companion_salim, R.drawable.v4_salim_body, R.drawable.v4_salim_wave,
        R.drawable.v4_salim_blink, R.drawable.v4_salim_mouth,
        R.raw.v4_salim_hello, listOf(R.raw.v4_salim_cheer1, R.raw.v4_salim_cheer2));

    val waveOffsetX = 20
    val waveOffsetY = 20

    // One pair per eye: the lid patch in the blink sheet and where it lands on the body. The
    // half-closed lid covers the top half of each eye.
    val blinkHalf: List<Pair<Rect, RectF>> = listOf(
        Rect(0, 0, 40, 20) to RectF(50f, 90f, 90f, 110f),
        Rect(0, 0, 40, 20) to RectF(110f, 90f, 150f, 110f),
    )
    val blinkClosed: List<Pair<Rect, RectF>> = listOf(
        Rect(40, 0, 80, 40) to RectF(50f, 90f, 90f, 130f),
        Rect(40, 0, 80, 40) to RectF(110f, 90f, 150f, 130f),
    )

    val mouthFrames: List<Rect> = List(4) { Rect(it * 60, 0, it * 60 + 60, 30) }
    val mouthDst = RectF(70f, 170f, 130f, 200f)
}
