/*
 * Holds one song's key numbers, per-note beat lengths and phrase lengths, and turns them into note
 * durations and the phrase range around a position.
 */
package welvara.kids.piano

import kotlin.ranges.IntRange

/**
 * أغنية واحدة، موصوفة بأرقام المفاتيح (0 … [KEYS] - 1).
 *
 * [beats] طول كل نغمة بوحدات [beatMs]، و[phrases]
 * مقاطع الأغنية بعدد نغماتها. [beatMs] يضبط الإيقاع الكلي.
 */
class Song(
    val id: String,
    val ar: String,
    val en: String,
    /** نطق مخصص للعنوان (اختياري). */
    val ttsAr: String?,
    val notes: IntArray,
    val beats: FloatArray,
    val beatMs: Int,
    val phrases: IntArray
) {
    val size get() = notes.size

    /** مدة نغمة واحدة بالميلي ثانية (مع تثبيت حد أدنى صغير). */
    fun durationMs(i: Int): Long {
        val b = beats.getOrElse(i) { 1f }
        // Example: beat 0.5 at 450 ms gives 225 ms, but 0.2 × 450 = 90 is raised to 120.
        return (b * beatMs).toLong().coerceAtLeast(MIN_NOTE_MS)
    }

    /** نطاق الجملة التي تقع فيها [position]؛ الأغنية كلها لو ما انطبقت الجمل. */
    fun phraseAt(position: Int): IntRange {
        if (notes.isEmpty()) return IntRange.EMPTY
        val safePosition = position.coerceIn(0, notes.lastIndex)
        var start = 0
        phrases.forEach { length ->
            val end = start + length
            // Example: phrases [4, 3] and position 5 give 4 until 7; if the phrases end before the
            // position, the loop falls through to the whole song.
            if (safePosition < end) return start until end
            start = end
        }
        return 0 until notes.size
    }

    companion object {
        const val KEYS = 8
        const val MIN_NOTE_MS = 120L
    }
}
