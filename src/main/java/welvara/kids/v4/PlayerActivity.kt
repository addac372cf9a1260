/*
 * Plays one song, lesson or story at a time with an ExoPlayer and drives the controls overlay,
 * seek bar, chips and star rewards from the player's events. onCreate builds the player and wires
 * its listeners, then load() sets the media for the current index. Ends of items flow into
 * onItemEnded, which awards stars, may run the ad break and may load the next index. A 500 ms
 * ticker on the main-thread handler counts watched time and maps a story's several media items
 * onto one timeline through itemMs, totalMs and globalPos. seekGlobal maps a seek bar position
 * back to an item and offset, and onDestroy removes all handler work before releasing the player.
 */
package welvara.kids.v4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import welvara.kids.R
import welvara.kids.ads.KidsInterstitial
import welvara.kids.view.ClickSoundPlayer

/**
 * Full-screen player for songs, lessons and stories, built on Media3/ExoPlayer.
 *
 * Songs and lessons are one media item each; stories are the main file
 * followed by a looping tail file, and seeking treats them as one linear
 * timeline.
 */
class PlayerActivity : ScaledActivity() {

    /**
     * Read once from the intent; together they pick the list that index points into, and both
     * false means Catalog.songs.
     */
    private var isStory = false
    private var isLesson = false
    /**
     * load() clamps this into the chosen list, so later code can index that list without a range
     * check.
     */
    private var index = 0
    private var player: ExoPlayer? = null

    private lateinit var overlay: View
    private lateinit var seek: SeekBar
    private lateinit var playPause: ImageButton

    /**
     * Both STATE_ENDED and the end-of-item pause can report the same end, so this flag lets
     * onItemEnded run once; load and the restart path reset it.
     */
    private var endHandled = false
    /**
     * Limits the story reward to one per load, even when the playlist holds several tail copies.
     */
    private var storyRewarded = false
    /**
     * True while the thumb is dragged, so the ticker does not move the thumb under the user's
     * finger.
     */
    private var seeking = false
    /**
     * Counts only time spent playing, measured between ticks, so seeking forward adds nothing;
     * lastTick 0 means no baseline yet.
     */
    private var watchedMs = 0L
    private var lastTick = 0L

    private val handler = Handler(Looper.getMainLooper())

    private val hideOverlay = Runnable { setOverlay(visible = false) }

    /**
     * Ticks at 1,000 and 1,500 ms while playing add 500 to watchedMs; while paused the gap is
     * dropped but lastTick still moves on. The seek bar works in whole seconds, so a total of
     * 95,400 ms gives max 95.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            val now = SystemClock.elapsedRealtime()
            if (p.isPlaying && lastTick > 0) watchedMs += now - lastTick
            lastTick = now
            val total = totalMs()
            val pos = globalPos()
            if (!seeking && total > 0) {
                seek.max = (total / 1000).toInt()
                seek.progress = (pos / 1000).toInt()
                findViewById<TextView>(R.id.v4Pos).text = Catalog.duration((pos / 1000).toInt())
                findViewById<TextView>(R.id.v4Dur).text = Catalog.duration((total / 1000).toInt())
            }
            handler.postDelayed(this, 500)
        }
    }

    /**
     * Registered only for stories and removed in onDestroy; it pauses only when
     * SleepTimer.isFiring is true.
     */
    private val sleepListener = { if (SleepTimer.isFiring) player?.pause() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v4_player)
        enterImmersive(this)

        isStory = intent.getBooleanExtra(EXTRA_STORY, false)
        isLesson = intent.getBooleanExtra(EXTRA_LESSON, false)
        // A restored index wins over the intent, so moving between items survives recreation.
        index = savedInstanceState?.getInt(EXTRA_INDEX) ?: intent.getIntExtra(EXTRA_INDEX, 0)

        overlay = findViewById(R.id.v4Overlay)
        seek = findViewById(R.id.v4Seek)
        playPause = findViewById(R.id.v4PlayPause)

        val playerView = findViewById<PlayerView>(R.id.v4PlayerView)
        // Let the player handle audio focus and pause when headphones are
        // unplugged.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        val p = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        player = p
        playerView.player = p
        // At this point repeatMode is still the player default; load() sets the real mode and
        // calls applyRepeat again.
        applyRepeat(p)

        p.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playPause.setImageResource(
                    if (isPlaying) R.drawable.ic_v4_pause else R.drawable.ic_v4_play
                )
                // Any play or pause change reshows the overlay, and setOverlay starts the
                // auto-hide timer only while playing.
                setOverlay(true)
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) onItemEnded()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // With pauseAtEndOfMediaItems the player pauses at the end of
                // the item instead of reaching STATE_ENDED; treat that as an
                // end too.
                if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                    onItemEnded()
                }
            }

            // Index 1 is the first tail copy. Only the AUTO reason counts, so a seekGlobal jump
            // into the tail, which reports a seek transition, earns nothing.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Stories cross from the main file into the looping ending;
                // reaching the ending earns the story reward.
                if (isStory && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                    !storyRewarded && p.currentMediaItemIndex == 1
                ) {
                    storyRewarded = true
                    val reward = StarBank.earn(this@PlayerActivity, StarBank.Reason.STORY_DONE)
                    if (reward > 0) popStars(reward)
                }
            }
        })

        // PinchZoom's callback toggles the controls overlay.
        PinchZoom.attach(playerView) { setOverlay(!overlay.isVisible) }

        findViewById<View>(R.id.v4Back).setOnClickListener {
            ClickSoundPlayer.play(this); finish()
        }
        playPause.setOnClickListener {
            ClickSoundPlayer.play(this)
            when {
                p.isPlaying -> p.pause()
                // A finished item cannot simply resume, so this branch rewinds to item 0 before
                // playing.
                atEnd(p) -> {
                    // Restart a finished item from the top with fresh
                    // watch tracking.
                    p.seekTo(0, 0)
                    endHandled = false
                    watchedMs = 0L
                    p.play()
                }
                // Played on after a seek back from a handled end: that end is behind it.
                else -> { if (endHandled) { endHandled = false; watchedMs = 0L }; p.play() }
            }
        }
        // Left/right tap zones step to the previous/next item.
        findViewById<View>(R.id.v4PrevLeft).setOnClickListener { ClickSoundPlayer.play(this); step(-1) }
        findViewById<View>(R.id.v4NextRight).setOnClickListener { ClickSoundPlayer.play(this); step(+1) }

        // Progress is in seconds; it is turned back into milliseconds only on release, and while
        // dragging just the position label follows the thumb.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) findViewById<TextView>(R.id.v4Pos).text = Catalog.duration(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
                // Cancels the pending auto-hide so the overlay stays up during the drag.
                handler.removeCallbacks(hideOverlay)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                seekGlobal(seekBar.progress * 1000L)
                setOverlay(true)
            }
        })

        bindChips()

        val sleepChip = findViewById<TextView>(R.id.v4SleepChip)
        if (isStory) {
            sleepChip.isVisible = true
            SleepTimer.bindChip(this, sleepChip)
            SleepTimer.addListener(sleepListener)
        }

        // The start position applies only to a fresh launch; after recreation the restored item
        // starts from 0. The deferred seek goes through seekGlobal, so a story position is mapped
        // across items.
        val startPos = if (savedInstanceState == null) intent.getLongExtra(EXTRA_POS, 0L) else 0L
        load(index, 0L)
        if (startPos > 0 && player != null) handler.postDelayed({ seekGlobal(startPos) }, 300)
        // Preload the song interstitial.
        KidsInterstitial.preload(this, R.string.v4_interstitial_songs)
    }

    /**
     * Size of the list chosen by isStory/isLesson; load, step and onItemEnded bound their indices
     * with it.
     */
    private fun count(): Int = when {
        isStory -> Stories.all.size
        isLesson -> Lessons.all.size
        else -> Catalog.songs.size
    }

    /** Lesson navigation stays within the current lesson's group. */
    private fun inSameGroup(i: Int) =
        !isLesson || (i in Lessons.all.indices && Lessons.all[i].group == Lessons.all[index].group)

    /**
     * Resets per-item tracking, then builds the media. For example i = -1 becomes 0 and i =
     * count() becomes count() - 1. A null URI shows a toast and closes the screen.
     */
    private fun load(i: Int, positionMs: Long) {
        index = i.coerceIn(0, count() - 1)
        watchedMs = 0L
        endHandled = false
        storyRewarded = false

        val uri = when {
            isStory -> Stories.all[index].let { Packs.uri(this, it.pack, it.file) }
            isLesson -> Lessons.all[index].let { Packs.uri(this, it.pack, it.file) }
            else -> Packs.songUri(this, Catalog.songs[index])
        }
        if (uri == null) {
            Toast.makeText(this, R.string.v4_preparing, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val p = player ?: return
        // Repeat-one applies only to songs; stories and lessons always use REPEAT_MODE_OFF.
        p.repeatMode = if (!isStory && !isLesson && Prefs.of(this).repeatOne) {
            Player.REPEAT_MODE_ONE
        } else {
            Player.REPEAT_MODE_OFF
        }
        // Must follow the repeatMode assignment, because applyRepeat reads it.
        applyRepeat(p)

        // The story playlist is the main file followed by tailLoops copies of the tail; if the
        // tail URI is null, only the main file plays. positionMs applies to item 0.
        if (isStory) {
            val story = Stories.all[index]
            val tail = Packs.uri(this, story.pack, story.tailFile)
            val items = buildList {
                add(MediaItem.fromUri(uri))
                if (tail != null) repeat(story.tailLoops) { add(MediaItem.fromUri(tail)) }
            }
            p.setMediaItems(items, 0, positionMs)
        } else {
            p.setMediaItem(MediaItem.fromUri(uri), positionMs)
        }
        p.prepare()
        p.playWhenReady = true

        val title = findViewById<TextView>(R.id.v4Title)
        when {
            isStory -> title.setText(Stories.all[index].title)
            isLesson -> title.text = Lessons.title(this, Lessons.all[index])
            else -> title.setText(Catalog.songs[index].title)
        }
        // Lessons show their number within the group, so the counter matches what step() allows to
        // be reached.
        if (isLesson) {
            val lesson = Lessons.all[index]
            findViewById<TextView>(R.id.v4Count).text =
                getString(R.string.v4_n_of_m, lesson.number, lesson.group.count)
        } else {
            findViewById<TextView>(R.id.v4Count).text = getString(R.string.v4_n_of_m, index + 1, count())
        }
        refreshChips()
        setOverlay(true)
    }

    private fun applyRepeat(p: ExoPlayer) {
        // Songs and lessons pause at the end of each item unless repeat-one
        // is on, so the end is handled in onItemEnded; stories play straight
        // into their looping ending.
        p.pauseAtEndOfMediaItems = !isStory && p.repeatMode != Player.REPEAT_MODE_ONE
    }

    /**
     * Also true on the last item within 500 ms of its end, which covers the end-of-item pause
     * where the state is not ENDED. For example, position 59,600 of 60,000 counts.
     */
    private fun atEnd(p: ExoPlayer): Boolean =
        p.playbackState == Player.STATE_ENDED ||
            (!p.hasNextMediaItem() && p.duration > 0 && p.currentPosition >= p.duration - 500)

    /**
     * An index out of range, or a lesson outside the current group, rewinds the current item
     * instead of loading another.
     */
    private fun step(dir: Int) {
        val target = index + dir
        if (target in 0 until count() && inSameGroup(target)) load(target, 0L)
        else player?.seekTo(0)
    }

    /**
     * Repeat-one returns early because that item loops and never ends. So does the second report
     * of an end that load has already moved past: the player is then no longer at an end.
     */
    private fun onItemEnded() {
        val p = player ?: return
        if (endHandled || p.repeatMode == Player.REPEAT_MODE_ONE || !atEnd(p)) return
        endHandled = true

        if (isStory) {
            val next = index + 1
            // The next story counts only if its tail file resolves.
            val hasNext = next < count() &&
                Packs.uri(this, Stories.all[next].pack, Stories.all[next].tailFile) != null
            if (Prefs.of(this).autoplay && hasNext) load(next, 0L) else setOverlay(true)
            return
        }

        // With a duration of 120,000 ms and a ratio of 0.7, 84,000 ms must actually have been
        // watched.
        val done = p.duration > 0 && watchedMs >= p.duration * DONE_RATIO
        if (done) {
            val reward = StarBank.earn(this, StarBank.Reason.SONG_DONE)
            if (reward > 0) popStars(reward)
        }
        // Computed before the ad break, so the callback uses the index that was current when the
        // item ended.
        val autoNext = Prefs.of(this).autoplay && index < count() - 1 && inSameGroup(index + 1)
        if (!done) {
            if (autoNext) load(index + 1, 0L) else setOverlay(true)
            return
        }
        // A completed item goes through the ad break first, then continues
        // to the next item or the end overlay.
        KidsInterstitial.onContentCompleted(this, R.string.v4_interstitial_songs) {
            // The ad callback can arrive after the user has left, so a finishing activity loads
            // nothing.
            if (isFinishing) return@onContentCompleted
            if (autoNext) load(index + 1, 0L) else setOverlay(true)
        }
    }

    /** Linear-timeline math over the story's main file + tailLoops. */
    private fun itemMs(i: Int): Long {
        // Only the current item has a known duration. Other story items are estimated: the main
        // file from the story's seconds and each tail copy as 300,000 ms.
        val p = player ?: return 0L
        if (!isStory) return maxOf(0L, p.duration)
        if (i == p.currentMediaItemIndex && p.duration > 0) return p.duration
        return if (i == 0) Stories.all[index].seconds * 1000L else 300_000L
    }

    /**
     * For a 240 s story with two tail copies, playing item 0 with a known duration of 241,000 ms
     * gives 241,000 + 300,000 + 300,000 = 841,000.
     */
    private fun totalMs(): Long {
        val p = player ?: return 0L
        if (!isStory) return maxOf(0L, p.duration)
        var sum = 0L
        for (i in 0 until p.mediaItemCount) sum += itemMs(i)
        return sum
    }

    /**
     * Adds the spans of the items before the current one to the position within the current item,
     * using the same estimates as totalMs.
     */
    private fun globalPos(): Long {
        val p = player ?: return 0L
        if (!isStory) return p.currentPosition
        var base = 0L
        for (i in 0 until p.currentMediaItemIndex) base += itemMs(i)
        return base + p.currentPosition
    }

    /**
     * Walks the items, subtracting spans. With the spans above, 600,000 leaves 359,000 after item
     * 0 and 59,000 after item 1, so the seek goes to item 2 at 59,000. The last item takes any
     * overflow, clamped 500 ms before its estimated end.
     */
    private fun seekGlobal(ms: Long) {
        val p = player ?: return
        if (!isStory) {
            p.seekTo(ms)
            return
        }
        var remaining = ms
        for (i in 0 until p.mediaItemCount) {
            val span = itemMs(i)
            if (remaining < span || i == p.mediaItemCount - 1) {
                p.seekTo(i, remaining.coerceAtMost(maxOf(0L, span - 500)))
                return
            }
            remaining -= span
        }
    }

    /**
     * Runs once from onCreate; the handlers read index when clicked, so they follow later loads.
     */
    private fun bindChips() {
        val prefs = Prefs.of(this)
        val autoplay = findViewById<SwitchCompat>(R.id.v4Autoplay)
        autoplay.isChecked = prefs.autoplay
        autoplay.setOnCheckedChangeListener { _, checked ->
            prefs.autoplay = checked
            setOverlay(true)
        }

        // The new mode reaches the player at once and is passed through applyRepeat, so
        // end-of-item pausing stays in step with it.
        findViewById<TextView>(R.id.v4Repeat).setOnClickListener {
            ClickSoundPlayer.play(this)
            prefs.repeatOne = !prefs.repeatOne
            player?.let {
                it.repeatMode =
                    if (prefs.repeatOne) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                applyRepeat(it)
            }
            refreshChips(); setOverlay(true)
        }
        findViewById<TextView>(R.id.v4Fav).setOnClickListener {
            ClickSoundPlayer.play(this)
            // Safe to index Catalog.songs here because refreshChips hides this chip for stories
            // and lessons.
            prefs.toggleFavorite(Catalog.songs[index].id)
            refreshChips(); setOverlay(true)
        }
        // Without an HD file the preference is left unchanged and only a hint is shown.
        findViewById<TextView>(R.id.v4Hd).setOnClickListener {
            ClickSoundPlayer.play(this)
            val song = Catalog.songs[index]
            if (!Packs.hasHd(this, song)) {
                Toast.makeText(this, R.string.v4_quality_hint, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            prefs.preferHq = !prefs.preferHq
            // Reload the same item at the current position in the new quality.
            load(index, player?.currentPosition ?: 0L)
        }
    }

    /**
     * Stories and lessons hide the song-only chips and skip the preference lookups. HD is dimmed
     * to half opacity when the song has no HD file.
     */
    private fun refreshChips() {
        findViewById<View>(R.id.v4Chips).isVisible = true
        val media = isStory || isLesson
        intArrayOf(R.id.v4Repeat, R.id.v4Hd, R.id.v4Fav).forEach {
            findViewById<View>(it).isVisible = !media
        }
        if (media) return
        val prefs = Prefs.of(this)
        val song = Catalog.songs[index]
        findViewById<TextView>(R.id.v4Repeat).isSelected = prefs.repeatOne
        findViewById<TextView>(R.id.v4Fav).isSelected = song.id in prefs.favorites
        val hd = findViewById<TextView>(R.id.v4Hd)
        hd.isSelected = prefs.preferHq && Packs.hasHd(this, song)
        hd.alpha = if (Packs.hasHd(this, song)) 1f else 0.5f
    }

    /**
     * Always cancels the pending hide first, so only one timer is ever queued. Hiding fades out
     * and sets the view invisible when the fade ends.
     */
    private fun setOverlay(visible: Boolean) {
        handler.removeCallbacks(hideOverlay)
        if (visible) {
            overlay.isVisible = true
            overlay.animate().alpha(1f).setDuration(160).start()
            if (player?.isPlaying == true) handler.postDelayed(hideOverlay, HIDE_MS)
        } else {
            overlay.animate().alpha(0f).setDuration(260)
                .withEndAction { overlay.isVisible = false }.start()
        }
    }

    /** Short "+n stars" pop with a scale bounce. */
    private fun popStars(n: Int) {
        // The pop grows to 1.2 in 260 ms, then after 700 ms drifts up and fades over 500 ms;
        // translation is reset afterwards so the next pop starts in place.
        val pop = findViewById<TextView>(R.id.v4StarPop)
        pop.text = "+$n ⭐"
        pop.isVisible = true
        pop.scaleX = 0f
        pop.scaleY = 0f
        pop.alpha = 1f
        pop.animate().scaleX(1.2f).scaleY(1.2f).setStartDelay(0).setDuration(260).withEndAction {
            pop.animate().scaleX(1f).scaleY(1f).translationY(-60f).alpha(0f)
                .setStartDelay(700).setDuration(500).withEndAction {
                    pop.isVisible = false; pop.translationY = 0f
                }.start()
        }.start()
        ClickSoundPlayer.play(this)
    }

    /**
     * Clearing lastTick keeps the time spent stopped out of watchedMs.
     */
    override fun onStart() {
        super.onStart()
        lastTick = 0L
        handler.post(ticker)
    }

    /**
     * Saves the timeline position from globalPos, so a story resumes across its items and not just
     * within one file.
     */
    override fun onPause() {
        super.onPause()
        val kind = when {
            isStory -> ResumePoint.Kind.STORY
            isLesson -> ResumePoint.Kind.LESSON
            else -> ResumePoint.Kind.SONG
        }
        ResumePoint.saveMedia(this, kind, index, globalPos())
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(ticker)
        // Stories keep playing in the background; everything else pauses.
        if (!isStory) player?.pause()
    }

    /**
     * Only the index is kept; the position is not, which is why a restored screen starts the item
     * from 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_INDEX, index)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersive(this)
    }

    /**
     * Handler work is removed before release, and nulling the player makes any late callback
     * return early.
     */
    override fun onDestroy() {
        SleepTimer.removeListener(sleepListener)
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        /**
         * EXTRA_INDEX is also the saved-state key read in onCreate.
         */
        private const val EXTRA_INDEX = "index"
        private const val EXTRA_STORY = "story"
        private const val EXTRA_LESSON = "lesson"
        private const val EXTRA_POS = "pos"
        /**
         * Auto-hide delay for the overlay, started only while playing.
         */
        private const val HIDE_MS = 3000L
        /** A song counts as done for a star once 70% of it was watched. */
        private const val DONE_RATIO = 0.7f

        /** [songIndex] indexes [Catalog.songs]; the player reads the same list. */
        fun open(activity: Activity, songIndex: Int, positionMs: Long = 0L) {
            // Neither flag is set, so the player treats songIndex as an index into Catalog.songs.
            activity.startActivity(
                Intent(activity, PlayerActivity::class.java)
                    .putExtra(EXTRA_INDEX, songIndex)
                    .putExtra(EXTRA_POS, positionMs)
            )
        }

        fun openLesson(activity: Activity, lessonIndex: Int, positionMs: Long = 0L) {
            activity.startActivity(
                Intent(activity, PlayerActivity::class.java)
                    .putExtra(EXTRA_INDEX, lessonIndex)
                    .putExtra(EXTRA_LESSON, true)
                    .putExtra(EXTRA_POS, positionMs)
            )
        }

        fun openStory(activity: Activity, storyIndex: Int, positionMs: Long = 0L) {
            activity.startActivity(
                Intent(activity, PlayerActivity::class.java)
                    .putExtra(EXTRA_INDEX, storyIndex)
                    .putExtra(EXTRA_STORY, true)
                    .putExtra(EXTRA_POS, positionMs)
            )
        }
    }
}
