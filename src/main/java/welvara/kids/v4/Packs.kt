package welvara.kids.v4

import android.content.Context
import android.net.Uri
import java.io.IOException

/**
 * The media packs, installed with the app as assets: songs at `songs/<file>`, HD songs at
 * `songs_hd/<file>` (some songs only), lessons at [Lesson.file] and stories at [Story.file]
 * (`stories/<name>`). Every file passed in is a full asset path.
 */
object Packs {

    /** `asset:///<file>` when [file] of [pack] is installed, else null. */
    fun uri(context: Context, pack: String, file: String): Uri? =
        if (exists(context, file)) Uri.parse("asset:///$file") else null

    fun hasHd(context: Context, song: Song): Boolean = exists(context, "songs_hd/${song.file}")

    /** The HD file when it is preferred and installed, else the normal one. */
    fun songUri(context: Context, song: Song): Uri? =
        if (Prefs.of(context).preferHq && hasHd(context, song))
            uri(context, song.hdPack, "songs_hd/${song.file}")
        else uri(context, song.pack, "songs/${song.file}")

    private fun exists(context: Context, path: String): Boolean = try {
        context.assets.open(path).close(); true
    } catch (e: IOException) {
        false
    }
}
