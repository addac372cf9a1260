/*
 * Maps a drawable's resource name to spoken audio for the coloring screen. A v4_color_ name
 * selects an ANIMALS entry: in Arabic its name clip plays, then its sound; otherwise its label is
 * spoken in English, followed by the sound. A char_ name carries a decimal character code that
 * picks a recorded letter or digit clip. Some other code ranges fall back to English speech.
 */
package welvara.kids.v4

import android.app.Activity
import welvara.kids.R

object ColoringSpeech {
    data class Animal(val key: String, val name: Int, val sound: Int, val label: Int)

    /**
     * Parallel to LETTER_CLIPS: a code's clip sits at the same index there. Both arrays must keep
     * 28 entries in matching order.
     */
    private val AR_LETTERS = intArrayOf(
        0x0627, 0x0628, 0x062A, 0x062B, 0x062C, 0x062D, 0x062E, 0x062F,
        0x0630, 0x0631, 0x0632, 0x0633, 0x0634, 0x0635, 0x0636, 0x0637,
        0x0638, 0x0639, 0x063A, 0x0641, 0x0642, 0x0643, 0x0644, 0x0645,
        0x0646, 0x0647, 0x0648, 0x064A
    )
    private val LETTER_CLIPS = intArrayOf(
        R.raw.v4_say_letter_01, R.raw.v4_say_letter_02, R.raw.v4_say_letter_03, R.raw.v4_say_letter_04,
        R.raw.v4_say_letter_05, R.raw.v4_say_letter_06, R.raw.v4_say_letter_07, R.raw.v4_say_letter_08,
        R.raw.v4_say_letter_09, R.raw.v4_say_letter_10, R.raw.v4_say_letter_11, R.raw.v4_say_letter_12,
        R.raw.v4_say_letter_13, R.raw.v4_say_letter_14, R.raw.v4_say_letter_15, R.raw.v4_say_letter_16,
        R.raw.v4_say_letter_17, R.raw.v4_say_letter_18, R.raw.v4_say_letter_19, R.raw.v4_say_letter_20,
        R.raw.v4_say_letter_21, R.raw.v4_say_letter_22, R.raw.v4_say_letter_23, R.raw.v4_say_letter_24,
        R.raw.v4_say_letter_25, R.raw.v4_say_letter_26, R.raw.v4_say_letter_27, R.raw.v4_say_letter_28
    )
    /**
     * Indexed by code minus 0x0661, so 0x0663 plays v4_say_num_3.
     */
    private val NUM_CLIPS = intArrayOf(
        R.raw.v4_say_num_1, R.raw.v4_say_num_2, R.raw.v4_say_num_3, R.raw.v4_say_num_4,
        R.raw.v4_say_num_5, R.raw.v4_say_num_6, R.raw.v4_say_num_7, R.raw.v4_say_num_8,
        R.raw.v4_say_num_9
    )
    private val EN_NUMBERS = arrayOf(
        "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"
    )

    val ANIMALS = listOf(
        Animal("lion", R.raw.v4_name_lion, R.raw.v4_sound_lion, R.string.v4_animal_lion),
        Animal("elephant", R.raw.v4_name_elephant, R.raw.v4_sound_elephant, R.string.v4_animal_elephant),
        Animal("giraffe", R.raw.v4_name_giraffe, R.raw.v4_sound_giraffe, R.string.v4_animal_giraffe),
        Animal("monkey", R.raw.v4_name_monkey, R.raw.v4_sound_monkey, R.string.v4_animal_monkey),
        Animal("cat", R.raw.v4_name_cat, R.raw.v4_sound_cat, R.string.v4_animal_cat),
        Animal("dog", R.raw.v4_name_dog, R.raw.v4_sound_dog, R.string.v4_animal_dog),
        Animal("rabbit", R.raw.v4_name_rabbit, R.raw.v4_sound_rabbit, R.string.v4_animal_rabbit),
        Animal("duck", R.raw.v4_name_duck, R.raw.v4_sound_duck, R.string.v4_animal_duck),
        Animal("horse", R.raw.v4_name_horse, R.raw.v4_sound_horse, R.string.v4_animal_horse),
        Animal("cow", R.raw.v4_name_cow, R.raw.v4_sound_cow, R.string.v4_animal_cow),
        Animal("owl", R.raw.v4_name_owl, R.raw.v4_sound_owl, R.string.v4_animal_owl),
        Animal("panda", R.raw.v4_name_panda, R.raw.v4_sound_panda, R.string.v4_animal_panda)
    )

    fun speak(activity: Activity, cheer: Cheer, resName: String) {
        if (resName.startsWith("v4_color_")) {
            // The rest of the name must equal a key exactly, so v4_color_lion finds the lion. An
            // unknown key speaks nothing.
            val animal = ANIMALS.firstOrNull { resName.removePrefix("v4_color_") == it.key } ?: return
            if (Lang.isArabic(activity)) cheer.say(animal.name) { cheer.say(animal.sound) }
            else {
                cheer.sayEnglish(activity.getString(animal.label))
                // The sound is posted 1300 ms after the label on the window's decor view, rather
                // than chained to it.
                activity.window.decorView.postDelayed({ cheer.say(animal.sound) }, 1300)
            }
            return
        }
        // removePrefix leaves other names unchanged, so a bare number also parses. A non-numeric
        // name ends here silently.
        val code = resName.removePrefix("char_").toIntOrNull() ?: return
        val audio = when {
            code in AR_LETTERS -> LETTER_CLIPS[AR_LETTERS.indexOf(code)]
            code in 0x0661..0x0669 -> NUM_CLIPS[code - 0x0661]
            else -> 0
        }
        // Zero means no recorded clip, so the code falls through to English speech.
        if (audio != 0) return cheer.say(audio)
        // Codes 65..90 are spoken as the character itself, and 48..57 as a word: 53 gives
        // EN_NUMBERS[5], five. Any other code stays silent.
        if (code in 65..90) cheer.sayEnglish(code.toChar().toString()) else if (code in 48..57) cheer.sayEnglish(EN_NUMBERS[code - 48])
    }
}
