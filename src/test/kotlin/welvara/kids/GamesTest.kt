package welvara.kids

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.*
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowMediaPlayer.State
import welvara.kids.adapter.LinkAdapter
import welvara.kids.view.ColoringView
import welvara.kids.view.TilePacks
import java.time.Duration
import java.util.concurrent.locks.ReentrantLock

/** The games Home's cards open: balloons, link, coloring and piano, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GamesTest {
    private val app by lazy { Host.app() }

    @Before fun setUp() { app }

    /** Taps Home's card with this label and starts the screen it asks for. */
    private fun <T : Activity> fromHome(label: Int, cls: Class<T>): ActivityController<T> {
        val intent = Host.homeCard(label)
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun <T : Activity> started(from: Activity, cls: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun idleMs(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?
    private fun RecyclerView.tap(pos: Int) { idleMs(20); findViewHolderForAdapterPosition(pos)!!.itemView.performClick() }

    /** The text of the ACTION_SEND chooser this screen started. */
    private fun sharedText(a: Activity): String {
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
    }

    private fun touch(v: View, x: Float, y: Float, action: Int = MotionEvent.ACTION_DOWN) {
        val t = SystemClock.uptimeMillis()
        MotionEvent.obtain(t, t, action, x, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }

    private fun online(on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /* ---------- Balloons: the game thread runs in real time, the UI thread handles what it posts. ---------- */

    private fun waitFor(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) { Host.idle(0); if (done()) return true; Thread.sleep(50) }
        return false
    }

    private fun after(ms: Long) { Thread.sleep(ms); Host.idle(0) }

    /** Taps all over the play field and below it, where balloons rise from, until one pops. */
    private fun popOne(game: BALOON) = assertTrue(waitFor(5) {
        val v = game.gameView
        for (y in 0..v.height + 240 step 40) for (x in 0..v.width step 40) touch(v, x.toFloat(), y.toFloat())
        text(game, R.id.tvScore) != "⭐ 0"
    })

    @Test @Config(shadows = [VsyncSurfaceView::class], qualifiers = "w900dp-h400dp")
    fun balloonsFromHomePopForScoreAndPausesHoldTheGame() {
        val ctl = fromHome(R.string.v4_sec_balloons, BALOON::class.java)
        val game = ctl.get()
        assertEquals("❤️ 10", text(game, R.id.tvLives))
        popOne(game)
        after(1000)                            // new balloons on their way up
        val held = text(game, R.id.tvScore) + text(game, R.id.tvLives)
        click(game, R.id.btnPause)
        assertEquals("▶️ استئناف", text(game, R.id.btnPause))
        after(2500)                            // long enough for them to escape, had they moved
        click(game, R.id.btnPause)
        assertEquals("⏸️ إيقاف", text(game, R.id.btnPause))
        ctl.pause()                            // the screen left and come back to,
        game.gameView.surfaceDestroyed(game.gameView.holder)
        after(2500)
        ctl.resume()
        (game.gameView.holder as VsyncHolder).create(game.gameView)   // on a new surface
        after(100)
        assertEquals(held, text(game, R.id.tvScore) + text(game, R.id.tvLives))
        ctl.pause().stop().destroy()           // ends the game thread, which would go on into later tests
    }

    @Test @Config(shadows = [VsyncSurfaceView::class], qualifiers = "w900dp-h400dp")
    fun balloonsLostLivesEndInTheGameOverDialogWithShareAndReplay() {
        val ctl = Robolectric.buildActivity(BALOON::class.java).setup()
        val game = ctl.get()
        popOne(game)
        val score = text(game, R.id.tvScore).removePrefix("⭐ ")
        assertTrue(waitFor(40) { dialog() != null })
        assertEquals("❤️ 0", text(game, R.id.tvLives))
        val end = dialog()!!
        assertEquals("النقاط: $score", end.findViewById<TextView>(R.id.tvFinalScore)!!.text)
        end.findViewById<View>(R.id.btnShare)!!.performClick()
        assertTrue(sharedText(game).contains("النقاط: $score"))

        online(true)                           // replay shows the loaded interstitial, then restarts
        end.findViewById<View>(R.id.btnReplay)!!.performClick()
        Host.idle()
        assertFalse(end.isShowing)
        assertEquals("⭐ 0 ❤️ 10", text(game, R.id.tvScore) + " " + text(game, R.id.tvLives))
        assertFalse(game.gameView.isReallyInGameOver())
        ctl.pause().stop().destroy()
    }

    /* ---------- Link ---------- */

    @Test fun linkFromHomeHintsClearPairsThenTheEndDialogMovesOn() {
        val game = fromHome(R.string.v4_sec_link, LINKLINE::class.java).get()
        val rv = game.findViewById<RecyclerView>(R.id.rvGrid)
        val adapter = rv.adapter as LinkAdapter
        val types = (0 until adapter.itemCount).map { adapter.get(it).type }   // 18 pairs of TilePacks pictures
        assertEquals(36, types.size)
        assertTrue(types.groupingBy { it }.eachCount().all { (t, n) -> t in 1..TilePacks.resIds.size && n % 2 == 0 })

        for (n in 0 until 100) {
            if (dialog() != null) break
            click(game, R.id.btnHint)          // lights one tile, then its partner
            val p1 = adapter.selectedPos
            idleMs(300)
            val p2 = adapter.selectedPos
            idleMs(400)
            if (p1 == null || p2 == null) continue
            rv.tap(p1); rv.tap(p2)
            if (n > 0) continue
            val overlay = game.findViewById<View>(R.id.overlay)   // draws the path between the two
            val bmp = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
            assertTrue((0 until bmp.width * bmp.height).any { bmp.getPixel(it % bmp.width, it / bmp.width) == 0xFFFFC107.toInt() })
            assertEquals(0, adapter.get(p1).type + adapter.get(p2).type)
            assertEquals("10 17", text(game, R.id.tvScore) + " " + text(game, R.id.tvLeft))
        }
        assertEquals("180", text(game, R.id.tvScore))
        val end = dialog()!!
        end.findViewById<View>(R.id.btnShare)!!.performClick()
        assertTrue(sharedText(game).contains("180"))
        end.findViewById<TextView>(R.id.btnReplay)!!.apply { assertEquals("التالي", text) }.performClick()
        Host.idle()
        assertEquals(64, adapter.itemCount)
        assertEquals("02:00", text(game, R.id.tvTime))
        // The 8×8 board keeps even gaps: its first row all at one top.
        assertEquals(1, (0 until 8).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.top }.toSet().size)
    }

    /** Lays out the 6×6 board: '.' empty, 'a'/'b' pairs, 'x' tiles that match nothing. */
    private fun board(game: LINKLINE, vararg rows: String) {
        @Suppress("UNCHECKED_CAST")
        val grid = LINKLINE::class.java.getDeclaredField("grid").apply { isAccessible = true }.get(game) as Array<IntArray>
        val adapter = game.findViewById<RecyclerView>(R.id.rvGrid).adapter as LinkAdapter
        rows.forEachIndexed { r, row -> row.forEachIndexed { c, ch ->
            val t = when (ch) { '.' -> 0; 'a' -> 1; 'b' -> 2; else -> 3 + r * 6 + c }
            grid[r + 1][c + 1] = t; adapter.setType(r * 6 + c, t)
        } }
    }

    @Test fun linkJoinsEqualTilesOnlyByAPathOfAtMostTwoTurns() {
        val ctl = Robolectric.buildActivity(LINKLINE::class.java).setup()
        val game = ctl.get()
        val rv = game.findViewById<RecyclerView>(R.id.rvGrid)
        val adapter = rv.adapter as LinkAdapter
        fun types(vararg rc: Int) = rc.toList().chunked(2).map { (r, c) -> adapter.get((r - 1) * 6 + c - 1).type }
        fun pick(r1: Int, c1: Int, r2: Int, c2: Int) { rv.tap((r1 - 1) * 6 + c1 - 1); rv.tap((r2 - 1) * 6 + c2 - 1) }

        board(game, "bxxxxb", "xa.xxx", "xx.xxx", "xx.axx", "xxxxxx", "xxxxxx")
        rv.tap(7); click(game, R.id.btnHint); idleMs(700)   // a hint drops the player's pick,
        rv.tap(21)                                          // so this tap picks anew, pairing nothing
        assertEquals(listOf(1, 1), types(2, 2, 4, 4)); rv.tap(21)
        pick(2, 2, 1, 1)                       // unequal: both stay, the second is now selected
        assertEquals(listOf(1, 2), types(2, 2, 1, 1))
        assertEquals(0, adapter.selectedPos)
        rv.tap(0)                              // tapped again: no selection
        pick(2, 2, 4, 4)                       // right, down, right: two turns
        pick(1, 1, 1, 6)                       // up, along the empty frame, down: two turns
        assertEquals(listOf(0, 0, 0, 0), types(2, 2, 4, 4, 1, 1, 1, 6))

        board(game, "xxxxxx", "xa.xxx", "xx..xx", "xxxaxx", "xbxxxx", "xxxxxb")
        pick(2, 2, 4, 4)                       // right, down, right, down: three turns
        pick(5, 2, 6, 6)                       // walled in: no path
        assertEquals(listOf(1, 1, 2, 2), types(2, 2, 4, 4, 5, 2, 6, 6))
        assertEquals("20", text(game, R.id.tvScore))

        val time = text(game, R.id.tvTime)
        ctl.pause(); Host.idle(5)              // the clock holds while away, then runs on
        assertEquals(time, text(game, R.id.tvTime))
        ctl.resume(); Host.idle(90)            // and runs out
        val end = dialog()!!
        assertEquals("⏱️ انتهى الوقت", end.findViewById<TextView>(R.id.tvTitle)!!.text)
        end.findViewById<View>(R.id.btnReplay)!!.performClick()
        Host.idle()
        assertEquals("01:30 20", text(game, R.id.tvTime) + " " + text(game, R.id.tvScore))
    }

    /* ---------- Coloring: the char_* pages are a black ring on white, 400×400. ---------- */

    /** A finger down and up at a point of the page's bitmap. */
    private fun dab(v: ColoringView, bx: Int, by: Int) {
        val x = (bx + 0.5f) * v.width / 400; val y = (by + 0.5f) * v.height / 400
        touch(v, x, y); touch(v, x, y, MotionEvent.ACTION_UP)
    }

    @Test fun coloringFromHomeCategoriesPagesAndThePageTools() {
        val cats = fromHome(R.string.v4_sec_coloring, ColoringCategoriesActivity::class.java).get()
        val rv = cats.findViewById<RecyclerView>(R.id.recyclerCategories)
        val lists = (0 until 4).associate { i ->
            rv.tap(i); Host.idle()
            val list = started(cats, ColoringListActivity::class.java).get()
            list.intent.getStringExtra("category_key") to list.findViewById<RecyclerView>(R.id.recyclerDrawings)
        }
        assertEquals(mapOf("arabic_letters" to 28, "arabic_numbers" to 9, "english_letters" to 26, "english_numbers" to 9),
            lists.mapValues { it.value.adapter!!.itemCount })
        val list = lists.getValue("english_letters").apply { tap(0) }
        val page = started(list.context as Activity, ColoringActivity::class.java).get()
        assertEquals(26, page.intent.getIntArrayExtra("image_res_ids")!!.size)

        val v = page.findViewById<ColoringView>(R.id.coloringView)
        val palette = page.findViewById<RecyclerView>(R.id.recyclerColors)
        fun px(y: Int) = v.getColoredBitmap()!!.getPixel(200, y)
        val (red, white) = 0xFFE57373.toInt() to Color.WHITE
        palette.tap(0)
        dab(v, 200, 200); dab(v, 200, 130)     // two strokes
        click(page, R.id.btnUndo)              // takes back the last one only
        assertEquals(listOf(red, white), listOf(px(215), px(145)))
        click(page, R.id.btnUndo)
        assertEquals(white, px(215))
        click(page, R.id.btnRedo); click(page, R.id.btnRedo)
        assertEquals(listOf(red, red), listOf(px(215), px(145)))

        click(page, R.id.btnShare)             // the picture, through the FileProvider
        val send = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("mnahg.kids.provider", uri.authority)
        val shared = page.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(red, shared.getPixel(200, 215))

        click(page, R.id.btnEraser)
        dab(v, 200, 200)
        assertEquals(white, px(215))
        for (step in listOf(R.id.btnNextDrawing, R.id.btnPrevDrawing, R.id.btnPrevDrawing)) {  // the last wraps round
            palette.tap(0); dab(v, 200, 200)
            click(page, step)
            assertEquals(white, px(215))       // a fresh page
        }
    }

    @Test fun coloringFillStaysInsideTheOutline() {
        val page = Robolectric.buildActivity(ColoringActivity::class.java, Intent(app, ColoringActivity::class.java)
            .putExtra("image_res_ids", intArrayOf(R.drawable.char_65))).setup().get()
        val v = page.findViewById<ColoringView>(R.id.coloringView)
        fun px(y: Int) = v.getColoredBitmap()!!.getPixel(200, y)
        // The ring's top on the middle column: its outer and inner black pixels.
        val black = (0 until 200).filter { px(it) == Color.BLACK }
        val (outer, inner) = black.first() to black.last()
        dab(v, 200, outer - 8)                 // just outside: the brush reaches over the ring
        assertEquals(listOf(Color.RED, Color.WHITE), listOf(px(outer - 3), px(inner + 2)))
        page.findViewById<RecyclerView>(R.id.recyclerColors).tap(1)
        dab(v, 200, inner + 12)                // just inside
        assertEquals(listOf(Color.RED, 0xFFF06292.toInt()), listOf(px(outer - 3), px(inner + 2)))
        assertTrue(black.all { px(it) == Color.BLACK })
    }

    @Test fun coloringBannerCardHidesOfflineAndWhenTheAdFails() {
        fun card(): View = Robolectric.buildActivity(ColoringListActivity::class.java).setup().get()
            .also { Host.idle() }.findViewById(R.id.bannerCard)
        online(false)
        assertEquals(View.GONE, card().visibility)
        online(true)
        val card = card()
        assertEquals(View.VISIBLE, card.visibility)
        val ad = (card as ViewGroup).findViewById<FrameLayout>(R.id.ad_container).getChildAt(0) as AdView
        ad.adListener!!.onAdFailedToLoad(LoadAdError(3, "No fill"))
        assertEquals(View.GONE, card.visibility)
    }

    /* ---------- Piano ---------- */

    private val keys = intArrayOf(R.id.keyC, R.id.keyD, R.id.keyE, R.id.keyF, R.id.keyG, R.id.keyA, R.id.keyB, R.id.keyC5)
    private val birds = intArrayOf(R.id.bird0, R.id.bird1, R.id.bird2, R.id.bird3, R.id.bird4, R.id.bird5, R.id.bird6, R.id.bird7)

    @Suppress("UNCHECKED_CAST")
    private fun players(p: PianoActivity) = (PianoActivity::class.java.getDeclaredField("mediaPlayers")
        .apply { isAccessible = true }.get(p) as Array<MediaPlayer?>).map { shadowOf(it!!) }

    @Test fun pianoFromHomeEachKeyPlaysItsOwnNoteAndItsBird() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val piano = fromHome(R.string.v4_sec_piano, PianoActivity::class.java).get()
        val players = players(piano)
        assertEquals(8, players.map { it.dataSource }.toSet().size)
        val root = piano.findViewById<ViewGroup>(android.R.id.content)
        fun x(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[0]
        for (i in 0 until 8) {
            click(piano, keys[i])
            assertEquals((0 until 8).map { if (it <= i) State.STARTED else State.PREPARED }, players.map { it.state })
            val note = root.getChildAt(root.childCount - 1)   // flies up from this key's bird
            val bird = piano.findViewById<View>(birds[i])
            assertEquals(x(bird) + bird.width / 2f - x(root), note.x + note.layoutParams.width / 2f, 1f)
        }
        Host.idle()
        assertEquals(1, root.childCount)
    }

    @Test fun pianoTapsInQuickSuccessionEachPlayAndLeaveTheKeysAsTheyWere() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val piano = Robolectric.buildActivity(PianoActivity::class.java).setup().get()
        val players = players(piano)
        val cards = keys.map { piano.findViewById<MaterialCardView>(it) }
        fun looks() = cards.map { listOf(it.strokeWidth.toFloat(), it.cardElevation) }
        val rest = looks()
        repeat(3) {
            for (k in listOf(0, 0, 1, 2)) {
                cards[k].performClick()
                assertEquals(State.STARTED, players[k].state)
            }
            idleMs(50)
        }
        Host.idle()
        assertEquals(rest, looks())
    }
}

/**
 * Android's surface for a SurfaceView, which the host lacks: created once the view is laid out,
 * locked by one thread at a time and paced like a 60 Hz display.
 */
@Implements(SurfaceView::class)
class VsyncSurfaceView : ShadowSurfaceView() {
    @RealObject private lateinit var view: SurfaceView
    private val vsync = VsyncHolder()
    @Implementation override fun getHolder(): SurfaceHolder = vsync
    @Implementation override fun onAttachedToWindow() {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                vsync.create(view)
            }
        })
    }
}

class VsyncHolder : ShadowSurfaceView.FakeSurfaceHolder() {
    @Volatile private var bitmap: Bitmap? = null
    private val lock = ReentrantLock()

    fun create(view: SurfaceView) {
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        callbacks.forEach { it.surfaceCreated(this) }
        callbacks.forEach { it.surfaceChanged(this, 0, view.width, view.height) }
    }

    override fun lockCanvas(): Canvas? {
        lock.lock()
        val b = bitmap ?: return null.also { lock.unlock() }
        Thread.sleep(16)
        return Canvas(b)
    }

    override fun unlockCanvasAndPost(canvas: Canvas) = lock.unlock()
}
