package welvara.kids.v4

import welvara.kids.R

/**
 * A lesson group: [key] names its folder `lessons/<key>/` and its pack `lessons_<key>`, [tab] is
 * its label and [count] the number of lessons in it.
 */
enum class Group(val key: String, val tab: Int, val count: Int) {
    AR_LETTERS("ar_letters", R.string.arabic_letters, 28),
    AR_NUMBERS("ar_numbers", R.string.arabic_numbers, 10),
    EN_LETTERS("en_letters", R.string.english_letters, 26),
    EN_NUMBERS("en_numbers", R.string.english_numbers, 10),
}
