/*
 * Lesson metadata whose asset path and pack name both derive from its group's key.
 */
package welvara.kids.v4

/**
 * A lesson video within a group: [file] is its asset path and [pack] the pack
 * name of its group.
 */
data class Lesson(val id: String, val group: Group, val number: Int, val seconds: Int) {
    val file: String get() = "lessons/${group.key}/$id.mp4"
    val pack: String get() = "lessons_${group.key}" // pack name for this group
}
