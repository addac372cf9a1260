/*
 * Builds a fixed catalogue of 74 lessons and resolves each lesson's display title and cover image
 * from app resources. The catalogue holds 28 Arabic letters, 10 Arabic numbers, 26 English letters
 * and 10 English numbers, in that order. The position of each lesson in all matters, because
 * LessonsActivity passes that index to the player.
 */
package welvara.kids.v4

import android.content.Context
import java.util.Locale
import welvara.kids.R

object Lessons {
    /**
     * The position of each name sets its 1-based number. That number forms the id and also indexes
     * v4_ar_letters in title, so reordering this list changes both together.
     */
    private val arIds = listOf("alif","baa","taa","thaa","jim","haa","khaa","dal","dhal",
        "raa","zay","sin","shin","sad","dad","tah","zah","ain","ghain","faa","qaf",
        "kaf","lam","mim","nun","ha","waw","yaa")
    private val enIds = ('a'..'z').map { it.toString() }
    private val sec = LessonDurations.map

    val all: List<Lesson> = buildList {
        // padStart keeps the ids two-digit so they match LessonDurations keys. For example, i=0
        // gives "ar_01_alif" and i=26 gives "ar_27_waw".
        arIds.forEachIndexed { i, id ->
            add(Lesson("ar_${(i+1).toString().padStart(2,'0')}_$id", Group.AR_LETTERS, i+1,
                sec["ar_${(i+1).toString().padStart(2,'0')}_$id"] ?: 140))
        }
        (1..10).forEach { add(Lesson("num_${it.toString().padStart(2,'0')}", Group.AR_NUMBERS, it,
            sec["num_${it.toString().padStart(2,'0')}"] ?: 60)) }
        enIds.forEachIndexed { i, letter ->
            val n = i + 1
            // With n=3 this builds "en_l03_c".
            add(Lesson("en_l${n.toString().padStart(2,'0')}_$letter", Group.EN_LETTERS, n,
                sec["en_l${n.toString().padStart(2,'0')}_$letter"] ?: 120))
        }
        (1..10).forEach { add(Lesson("en_num_${it.toString().padStart(2,'0')}", Group.EN_NUMBERS, it,
            sec["en_num_${it.toString().padStart(2,'0')}"] ?: 60)) }
    }

    /**
     * Lesson numbers start at 1, so every array is read at number - 1. A resource array shorter
     * than its group throws an out-of-bounds error.
     */
    fun title(context: Context, lesson: Lesson): String = when (lesson.group) {
        Group.AR_LETTERS -> context.getString(R.string.v4_les_ar_letter,
            context.resources.getStringArray(R.array.v4_ar_letters)[lesson.number - 1])
        Group.AR_NUMBERS -> context.getString(R.string.v4_les_ar_number,
            context.resources.getStringArray(R.array.v4_ar_numbers)[lesson.number - 1])
        // No resource array is used here. The label pairs the capital and small letter, so number
        // 1 gives "Aa". Locale.ROOT keeps the uppercasing from changing with the device locale.
        Group.EN_LETTERS -> context.getString(R.string.v4_les_en_letter,
            enIds[lesson.number - 1].uppercase(Locale.ROOT) + enIds[lesson.number - 1])
        Group.EN_NUMBERS -> context.getString(R.string.v4_les_en_number,
            context.resources.getStringArray(R.array.v4_en_numbers)[lesson.number - 1])
    }

    fun cover(context: Context, lesson: Lesson): Int {
        // getIdentifier returns 0 when no drawable has that name, such as "v4_les_num_03". In that
        // case the generic card image is used instead.
        val id = context.resources.getIdentifier("v4_les_${lesson.id}", "drawable", context.packageName)
        return if (id != 0) id else R.drawable.v4_card_videos
    }
}
