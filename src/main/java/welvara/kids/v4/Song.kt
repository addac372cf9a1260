/*
 * Immutable value holding one song's identifying, file, pack, duration and HD-size fields.
 */
package welvara.kids.v4

data class Song(
    val id: String,
    val title: Int,
    val cover: Int,
    val file: String,
    val pack: String,
    val hdPack: String,
    /** אורך בשניות. */
    val seconds: Int,
    /** גודל קובץ ה-HD במגה-בייט. */
    val hdMb: Int,
)
