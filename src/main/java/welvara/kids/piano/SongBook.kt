/*
 * Turns catalogue JSON into Song objects. parse walks the songs array and keeps what song accepts.
 * song rejects bad ids, notes or tempo, and replaces bad beats or phrases with defaults.
 */
package welvara.kids.piano

import org.json.JSONArray
import org.json.JSONObject

/**
 * يحلّل كتالوج الأغاني ويرفض أي بند غير سليم.
 */
object SongBook {

    /** الإيقاع الافتراضي لو غاب "beatMs". */
    const val DEFAULT_BEAT_MS = 450

    /** يُرجع الأغاني السليمة فقط (قائمة فاضية لو الكتالوج تالف). */
    fun parse(json: String?): List<Song> {
        if (json.isNullOrBlank()) return emptyList()
        // Malformed JSON throws inside the try and yields an empty list instead of failing the
        // caller; non-object entries are skipped.
        return try {
            val arr = JSONObject(json).optJSONArray("songs") ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    song(arr.optJSONObject(i) ?: continue)?.let(::add)
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun song(o: JSONObject): Song? {
        val id = o.optString("id", "").trim()
        if (id.isEmpty()) return null

        val notes = o.optJSONArray("notes")?.ints() ?: return null
        if (notes.isEmpty() || notes.any { it !in 0 until Song.KEYS }) return null

        val beatMs = o.optInt("beatMs", DEFAULT_BEAT_MS)
        if (beatMs !in 150..2000) return null

        // Beats fall back to one per note unless there is exactly one per note and each is above 0
        // and at most 8.
        val beats = o.optJSONArray("beats")?.floats()
            ?.takeIf { it.size == notes.size && it.all { b -> b > 0f && b <= 8f } }
            ?: FloatArray(notes.size) { 1f }

        // Phrases must be positive and add up exactly to the note count, or the whole song becomes
        // one phrase; for example, [4, 3] fits 7 notes.
        val phrases = o.optJSONArray("phrases")?.ints()
            ?.takeIf { parts -> parts.isNotEmpty() && parts.all { it > 0 } && parts.sum() == notes.size }
            ?: intArrayOf(notes.size)

        val ttsAr = o.optString("tts_ar", "").takeIf { it.isNotBlank() }
        return Song(
            id = id,
            ar = o.optString("ar", ""),
            en = o.optString("en", ""),
            ttsAr = ttsAr,
            notes = notes,
            beats = beats,
            beatMs = beatMs,
            phrases = phrases
        )
    }

    private fun JSONArray.ints(): IntArray? = IntArray(length()) {
        val raw = opt(it)
        // This return leaves ints() itself, so one non-number makes the whole array null; 2.0
        // passes as 2 but 2.5 is rejected.
        if (raw !is Number) return null
        val value = raw.toDouble()
        if (value != kotlin.math.floor(value)) return null
        value.toInt()
    }

    private fun JSONArray.floats(): FloatArray? = FloatArray(length()) {
        (opt(it) as? Number ?: return null).toFloat()
    }
}
