/*
 * Runs one jigsaw game screen: it picks a picture and a piece count, builds the puzzle on a
 * background dispatcher, then attaches a board view that reports picks, snaps and the solve back
 * here. The shared state is `level`, `picture`, `seed`, `puzzle`, `board` and `loading`, and every
 * rebuild goes through `load`, which first tears the previous board down. On recreation the first
 * `load` receives the saved `Bundle` and restores piece positions into the freshly built puzzle.
 * `complete` grants stars only once per puzzle and, when the win callback fires, advances to the
 * next picture.
 */
package welvara.kids.v4

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import welvara.kids.R
import welvara.kids.view.ClickSoundPlayer

class PuzzleActivity : CityGameActivity() {

    private var level = 0
    private var picture = 0
    private val art = intArrayOf(
        R.drawable.v4_card_stories, R.drawable.v4_card_coloring,
        R.drawable.v4_card_videos, R.drawable.v4_card_learn
    )

    private lateinit var status: TextView
    private var board: JigsawView? = null
    private var puzzle: JigsawModel.Puzzle? = null
    /**
     * The seed is saved and restored with level and picture, so a recreated screen passes the same
     * inputs to `build` that the saved piece positions came from.
     */
    private var seed = System.nanoTime()
    private var loading: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shell(R.string.city_puzzle)
        // The clamps keep restored indices inside `art` and the `4, 6, 9` table; a stored level of
        // 5 becomes 2, which gives 9 pieces.
        level = savedInstanceState?.getInt("level")?.coerceIn(0, 2) ?: 0
        picture = savedInstanceState?.getInt("picture")?.coerceIn(art.indices) ?: 0
        seed = savedInstanceState?.getLong("seed") ?: System.nanoTime()

        // Choosing a level draws a new seed and passes null, so old placements are never applied
        // to the new layout.
        levels(intArrayOf(R.string.city_pieces_4, R.string.city_pieces_6, R.string.city_pieces_9)) {
            level = it
            seed = System.nanoTime()
            load(null)
        }
        status = TextView(this).apply {
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            typeface = ResourcesCompat.getFont(context, R.font.baloo)
        }
        body.addView(status)
        load(savedInstanceState)
    }

    private fun load(saved: Bundle?) {
        // Cancelling first stops an earlier build from attaching a second board; clearing `puzzle`
        // means `onResume` and `onSaveInstanceState` see nothing while a build is running.
        loading?.cancel()
        board?.unbind()
        board?.let { body.removeView(it) }
        board = null
        puzzle = null
        selectLevel(level)
        status.setText(R.string.city_puzzle_loading)

        loading = lifecycleScope.launch {
            val fresh = try {
                withContext(Dispatchers.Default) {
                    JigsawModel.build(resources, art[picture], intArrayOf(4, 6, 9)[level], seed)
                }
            } catch (canceled: CancellationException) {
                // Cancellation is rethrown so that leaving the screen or reloading is not reported
                // as a failed load.
                throw canceled
            } catch (_: Exception) {
                // On failure the board stays null and only the message is shown.
                status.setText(R.string.v4_store_failed)
                return@launch
            }

            val placed = saved?.getBooleanArray("placed")
            val x = saved?.getFloatArray("cx")
            val y = saved?.getFloatArray("cy")
            // Saved arrays are used only if all three exist and match the part count; arrays saved
            // from a 6-piece puzzle are ignored when the rebuilt one has 9 parts.
            if (
                placed != null && placed.size == fresh.parts.size &&
                x != null && x.size == placed.size &&
                y != null && y.size == placed.size
            ) {
                placed.copyInto(fresh.placed)
                x.copyInto(fresh.cx)
                y.copyInto(fresh.cy)
                fresh.introShown = true
                // Restoring `finished` keeps `complete` from granting stars a second time for a
                // restored puzzle.
                fresh.finished = saved!!.getBoolean("finished")
            }
            puzzle = fresh
            val view = JigsawView(this@PuzzleActivity)
            view.describe = { placedCount, total ->
                getString(R.string.city_puzzle_progress, placedCount, total)
            }
            view.listener = object : JigsawView.Listener {
                override fun onPick() = ClickSoundPlayer.play(this@PuzzleActivity)

                override fun onSnap(placedCount: Int, total: Int) {
                    ClickSoundPlayer.play(this@PuzzleActivity)
                    companion.wave(700)
                    status.text = getString(R.string.city_puzzle_progress, placedCount, total)
                }

                override fun onSolved() = complete(fresh)
            }
            view.bind(fresh)
            view.setPlaceAction(getString(R.string.city_puzzle_place))
            board = view
            // A zero height with weight 1 gives the board all the height left below `status`.
            body.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            status.text = getString(R.string.city_puzzle_progress, fresh.placedCount, fresh.parts.size)
            // A restored puzzle that is already solved goes straight to the win screen.
            if (fresh.solved) complete(fresh)
        }
    }

    /**
     * Stars are earned only on the first call for a given puzzle object; the win text and dialog
     * are shown on every call. The callback wraps the picture index: with four pictures, 3 becomes
     * 0.
     */
    private fun complete(p: JigsawModel.Puzzle) {
        if (!p.finished) {
            p.finished = true
            earnedStars = StarBank.earn(this, StarBank.Reason.GAME_WIN)
        }
        status.setText(R.string.city_win)
        win(
            p.parts.size,
            getString(R.string.city_puzzle_progress, p.parts.size, p.parts.size)
        ) {
            picture = (picture + 1) % art.size
            seed = System.nanoTime()
            load(null)
        }
    }

    override fun onPause() {
        board?.pauseInteraction()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Coming back to a solved puzzle shows the win again, and `finished` stops a second
        // reward.
        puzzle?.takeIf { it.solved }?.let(::complete)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Interaction is paused before the placement arrays are written out.
        board?.pauseInteraction()
        outState.putInt("level", level)
        outState.putInt("picture", picture)
        outState.putLong("seed", seed)
        // While loading, or after a failure, `puzzle` is null, so only level, picture and seed are
        // saved and the next load builds fresh.
        puzzle?.let {
            outState.putBooleanArray("placed", it.placed)
            outState.putFloatArray("cx", it.cx)
            outState.putFloatArray("cy", it.cy)
            outState.putBoolean("finished", it.finished)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The listener is detached before unbinding, so board callbacks no longer reach a
        // destroyed activity.
        board?.listener = null
        board?.unbind()
        loading?.cancel()
        super.onDestroy()
    }
}
