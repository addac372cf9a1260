/*
 * Tracks a child's key presses against a Song. press compares each key with the expected note and
 * moves position forward only on a match, while reset and restore clear the counters.
 */
package welvara.kids.piano

/**
 * آلة حالة نقية لتتبع الأغنية — بلا أي واجهة أو صوت.
 *
 *  • نغمة صحيحة: الانتقال للتالية وتصفير سلسلة الأخطاء.
 *  • نغمة خاطئة: تزيد سلسلة الأخطاء وما تنحسب النغمة "صح من أول مرة".
 *  • آخر نغمة صحيحة: DONE.
 */
class SongPlayer(val song: Song) {

    enum class Step { RIGHT, WRONG, DONE, IGNORED }

    var position = 0
        private set
    var wrongStreak = 0
        private set
    var firstTryRight = 0
        private set
    private var missedCurrent = false

    /** النغمة المتوقّعة الآن (null = الأغنية انتهت). */
    val expected: Int? get() = if (isDone) null else song.notes.getOrNull(position)
    val isDone: Boolean get() = position >= song.size
    val progress: Float get() = if (song.size == 0) 1f else position.toFloat() / song.size

    fun press(key: Int): Step {
        val exp = expected ?: return Step.IGNORED
        return if (key == exp) {
            // Counts a note as first-try only if no wrong press came before it; for notes [2, 5],
            // pressing 2, 3, 5 ends in DONE with firstTryRight 1.
            if (!missedCurrent) firstTryRight++
            missedCurrent = false
            wrongStreak = 0
            position++
            if (isDone) Step.DONE else Step.RIGHT
        } else {
            wrongStreak++
            missedCurrent = true
            Step.WRONG
        }
    }

    fun reset() {
        position = 0
        wrongStreak = 0
        firstTryRight = 0
        missedCurrent = false
    }

    /** يصفّر العدادات ثم يرجع لموضع [position] داخل الأغنية. */
    fun restore(position: Int) {
        reset()
        // Clamped to 0..size; size means the song is already done, and press then returns IGNORED.
        this.position = position.coerceIn(0, song.size)
    }
}
