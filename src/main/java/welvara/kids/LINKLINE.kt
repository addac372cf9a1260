/*
 * Runs a pair-matching tile game on a square board of 6, 8 or 10 cells per side, with a countdown
 * clock, a score, hints, reshuffles and an end dialog. Two tiles of the same type are removed when
 * a path of straight runs with at most two turns joins them through empty cells or the blank ring
 * around the board. The grid array holds the tile types and is mirrored, row by row, into the
 * adapter at position (r-1)*size + (c-1). A tap goes to onCellClick, which calls findPath and, on
 * success, gives the corner points to pathToPoints to be drawn on the overlay. A handler drives
 * the one-second timer, and the end dialog leads through an optional interstitial ad to the next
 * size or a replay.
 */
package welvara.kids

import android.content.Intent
import android.graphics.PointF
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlin.random.Random
import welvara.kids.adapter.Cell
import welvara.kids.adapter.LinkAdapter
import welvara.kids.v4.ScaledActivity
import welvara.kids.view.GridSpacingItemDecoration
import welvara.kids.view.LinkOverlay
import welvara.kids.view.TilePacks
import welvara.kids.view.dp

/**
 * Every change to a cell must reach both grid and adapter, as onCellClick and shuffleRemain do, or
 * taps will read stale types.
 */
class LINKLINE : ScaledActivity() {

    /* ===================== النموذج الداخلي ===================== */

    /**
     * عقدة في الشبكة المحاطة بإطار (padding)
     * r,c   : الصف والعمود في الشبكة المضافة بالإطار
     * dir   : اتجاه الوصول (-1 للبداية)
     * turns : عدد الانعطافات حتى هذه العقدة
     */
    private data class Node(val r: Int, val c: Int, val dir: Int, val turns: Int)

    /* ===================== متغيّرات الواجهة ===================== */

    private lateinit var rv: RecyclerView
    private lateinit var overlay: LinkOverlay
    private lateinit var tvTime: TextView
    private lateinit var tvScore: TextView
    private lateinit var tvLeft: TextView
    private lateinit var btnHint: TextView
    private lateinit var btnShuffle: TextView
    private lateinit var btnNew: TextView

    private lateinit var adapter: LinkAdapter

    /* ===================== منطق اللعبة ===================== */

    // مستويات: أحجام الشبكة التي سنتبدّل بينها عند "التالي"
    private val sizeSteps = intArrayOf(6, 8, 10)  // 6×6 → 8×8 → 10×10
    /**
     * Must equal the GridLayoutManager spanCount. Only resetToLevel and nextLevel change it, and
     * both update spanCount before newGame rebuilds the board.
     */
    private var size = 6                           // الحجم الفعلي الحالي
    private var levelIdx = 0                       // مؤشّر على مستوى الحجم

    /**
     * Rows and columns 0 and size+1 form a ring that always stays 0, so paths may run around the
     * outside of the tiles. Inner cells are 1..size, and 0 there means the tile has been removed.
     */
    private lateinit var grid: Array<IntArray>     // (size+2)×(size+2) بإطار 0

    /**
     * Adapter position of the first tile of a pair being picked, or null. It is always set
     * together with adapter.selectedPos.
     */
    private var selectedPos: Int? = null
    private var score = 0
    /**
     * Reaching 0 is the win condition. onResume also reads it so the clock is not restarted on a
     * finished board.
     */
    private var leftPairs = 0

    private var seconds = 90                       // وقت تبدأ بيه
    /**
     * timerTick checks this flag, so a tick that is already posted does nothing once the game has
     * been won.
     */
    private var ticking = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run takes one second off and posts itself again, so only one loop runs at a time. At 0
     * it stops without posting again, plays sBad and shows the loss dialog.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            if (!ticking) return
            seconds--
            tvTime.text = formatTime(seconds)
            if (seconds <= 0) {
                ticking = false
                play(sBad)
                showEndDialog(win = false)
                return
            }
            handler.postDelayed(this, 1000)
        }
    }

    /* ===================== الصوت ===================== */

    private lateinit var soundPool: SoundPool
    private var sOk = 0
    private var sBad = 0
    private var sWin = 0
    private fun play(i: Int, vol: Float = 1f) {
        // An id of 0 is skipped. The ids come from soundPool.load in onCreate.
        if (i != 0) soundPool.play(i, vol, vol, 1, 0, 1f)
    }

    /* ===================== دورة الحياة ===================== */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_linkline)

        rv = findViewById(R.id.rvGrid)
        overlay = findViewById(R.id.overlay)
        tvTime = findViewById(R.id.tvTime)
        tvScore = findViewById(R.id.tvScore)
        tvLeft = findViewById(R.id.tvLeft)
        btnHint = findViewById(R.id.btnHint)
        btnShuffle = findViewById(R.id.btnShuffle)
        btnNew = findViewById(R.id.btnNew)

        // صوت
        soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // All three ids load the same resource, so success, failure and win sound alike.
        sOk = soundPool.load(this, R.raw.blop, 1)
        sBad = soundPool.load(this, R.raw.blop, 1)
        sWin = soundPool.load(this, R.raw.blop, 1)

        // شبكة
        adapter = LinkAdapter { pos -> onCellClick(pos) }
        rv.adapter = adapter
        // The span starts at size 6 to match the first board that newGame builds.
        rv.layoutManager = GridLayoutManager(this, size)
        rv.setHasFixedSize(true)
        // With no item animator, setType updates show up at once, without the default change
        // animation.
        rv.itemAnimator = null

        // تباعد خلايا
        rv.addItemDecoration(GridSpacingItemDecoration(size, cellSpacingPx, true))

        // أزرار
        btnHint.setOnClickListener { hint() }
        btnShuffle.setOnClickListener { shuffleRemain() }
        // New always goes back to the 6×6 level and resets the score.
        btnNew.setOnClickListener { resetToLevel(0) }
        // جهّز الإعلان البيني
        preloadInterstitial()
        // أول بداية
        newGame(resetScore = true)
    }

    /**
     * Clearing the flag and removing the posted tick together keep the clock from running while
     * the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        ticking = false
        handler.removeCallbacks(timerTick)
    }

    // The clock stopped in onPause runs on when the player comes back to a board still in play.
    override fun onResume() {
        super.onResume()
        // After onCreate, newGame has already set ticking and posted a tick, so the ticking check
        // keeps a second loop from starting on the first resume.
        if (!ticking && seconds > 0 && leftPairs > 0) {
            ticking = true
            handler.postDelayed(timerTick, 1000)
        }
    }

    override fun onDestroy() {
        soundPool.release()
        super.onDestroy()
    }

    // الرجوع إلى مستوى محدّد مع تصفير النقاط
    private fun resetToLevel(idx: Int) {
        // The span and the item decorations are updated before newGame so the new board is laid
        // out with the new column count.
        levelIdx = idx
        size = sizeSteps[levelIdx]
        (rv.layoutManager as GridLayoutManager).spanCount = size
        rv.invalidateItemDecorations()
        newGame(resetScore = true)
    }

    private fun nextLevel() {
        // ننتقل لحجم/مستوى أعلى (دوري لو وصلنا للآخر)
        levelIdx = (levelIdx + 1) % sizeSteps.size
        size = sizeSteps[levelIdx]
        (rv.layoutManager as GridLayoutManager).spanCount = size
        rv.invalidateItemDecorations()
        newGame(resetScore = false)
    }

    fun newGame(resetScore: Boolean = false) {
        // جهّز الشبكة بإطار 0
        grid = Array(size + 2) { IntArray(size + 2) { 0 } }

        // أزواج عشوائية عدد الأحجار = size*size (نصف أزواج)
        val totalCells = size * size
        // Sizes 6, 8 and 10 give 36, 64 and 100 cells, all even, so every cell gets a tile: 18, 32
        // or 50 pairs.
        val pairs = totalCells / 2
        val random = Random(System.currentTimeMillis())
        val picks = mutableListOf<Int>()
        val nTypes = TilePacks.resIds.size
        for (i in 0 until pairs) {
            // Types start at 1 so that 0 keeps meaning empty. The same type may be drawn for
            // several pairs, so more than two tiles can share a type.
            val t = random.nextInt(nTypes) + 1  // أنواع 1..N
            picks.add(t); picks.add(t)
        }
        // The shuffled list is then written row by row into the inner cells. The border stays 0.
        picks.shuffle(random)

        var k = 0
        for (r in 1..size) {
            for (c in 1..size) {
                grid[r][c] = picks[k]
                k++
            }
        }

        // عرض
        if (resetScore) score = 0
        tvScore.text = score.toString()
        leftPairs = pairs
        tvLeft.text = leftPairs.toString()

        // زمن مبدئي بحسب الحجم
        seconds = when (size) {
            // 6×6 gets 90 s and 8×8 gets 120 s. 10×10 falls to else and gets 150 s.
            6 -> 90
            8 -> 120
            else -> 150
        }
        tvTime.text = formatTime(seconds)

        ticking = true
        // Removing any pending tick first keeps a replay or level change from leaving two loops
        // running, which would drain the clock twice as fast.
        handler.removeCallbacks(timerTick)
        handler.postDelayed(timerTick, 1000)

        // Items are added row by row, so list index (r-1)*size + (c-1) maps to cell (r, c). hint
        // and shuffleRemain rely on this mapping.
        val items = mutableListOf<Cell>()
        for (r in 1..size) {
            for (c in 1..size) items.add(Cell(r, c, grid[r][c]))
        }
        adapter.submit(items)
        selectedPos = null
        adapter.selectedPos = null
    }

    /* ===================== تفاعل المستخدم ===================== */

    private fun onCellClick(pos: Int) {
        val cell = adapter.get(pos)
        // A tap on an empty cell plays a softer failure sound and leaves any current selection in
        // place.
        if (cell.type == 0) {
            play(sBad, 0.7f)
            return
        }

        val sel = selectedPos
        if (sel == null) {
            selectedPos = pos
            adapter.selectedPos = pos
            return
        }

        // Tapping the selected tile again clears the selection.
        if (sel == pos) {
            selectedPos = null
            adapter.selectedPos = null
            return
        }

        val first = adapter.get(sel)
        // A tile of a different type becomes the new selection instead.
        if (first.type != cell.type) {
            play(sBad)
            selectedPos = pos
            adapter.selectedPos = pos
            return
        }

        val path = findPath(first.r, first.c, cell.r, cell.c)
        if (path != null) {
            overlay.show(pathToPoints(path))
            // Clearing both cells in grid opens them up for later paths.
            grid[first.r][first.c] = 0
            grid[cell.r][cell.c] = 0
            adapter.setType(sel, 0)
            adapter.setType(pos, 0)
            selectedPos = null
            adapter.selectedPos = null

            // Each pair is worth 10, so a full 6×6 board adds 180.
            score += 10
            tvScore.text = score.toString()
            leftPairs--
            tvLeft.text = leftPairs.toString()

            play(sOk)

            // Clearing ticking ends the timer loop at its next run, which returns without posting
            // again.
            if (leftPairs == 0) {
                ticking = false
                play(sWin)
                showEndDialog(win = true)
            }
        } else {
            play(sBad)
            selectedPos = pos
            adapter.selectedPos = pos
        }
    }

    /* ===================== خوارزمية Link Line (BFS) ===================== */

    private fun findPath(r1: Int, c1: Int, r2: Int, c2: Int): List<Pair<Int, Int>>? {
        // A tile cannot pair with itself.
        if (r1 == r2 && c1 == c2) return null

        val H = size + 2
        val W = size + 2

        // best[r][c][dir] = أقل دورات
        val INF = 3
        // best[r][c][d] holds the fewest turns used to reach a cell while moving in direction d.
        // INF is 3, one above the allowed maximum of 2, so any legal arrival counts as an
        // improvement.
        val best = Array(H) { Array(W) { IntArray(4) { INF } } }

        val dq = ArrayDeque<Node>()

        // امنع المرور عبر محتوى الخلايا الأصلية، مع إبقاء الهدف قابلًا للوصول
        val startType = grid[r1][c1]
        // The start cell reads as empty so runs may cross it. The target gets a nonzero marker, so
        // only the explicit (r2, c2) check lets a run enter it. Both values are restored before
        // every return below.
        grid[r1][c1] = 0
        val targetType = grid[r2][c2]
        grid[r2][c2] = -999

        // parent: العقدة التي انطلق منها المسح للوصول إلى كل عقدة
        val parent = HashMap<Node, Node?>()
        // A start direction of -1 makes the first move cost no turn.
        val start = Node(r1, c1, -1, 0)
        dq.add(start)
        parent[start] = null

        // Direction indexes are 0 up, 1 right, 2 down and 3 left, and they index into best.
        val dirs = arrayOf(
            intArrayOf(-1, 0), // up
            intArrayOf(0, 1),  // right
            intArrayOf(1, 0),  // down
            intArrayOf(0, -1)  // left
        )

        var end: Node? = null

        while (dq.isNotEmpty() && end == null) {
            val s = dq.removeFirst()
            for (d in 0..3) {
                var rr = s.r + dirs[d][0]
                var cc = s.c + dirs[d][1]
                // Any change of direction adds a turn, including a reversal. For example, right
                // then down costs 1 and right, down, left costs 2. A third change would make 3 and
                // is skipped.
                val turns = s.turns + if (s.dir != -1 && s.dir != d) 1 else 0
                if (turns > 2) continue

                // امشِ لحدّ ما تصطدم بحاجز أو تخرج من الشبكة المحتوية
                while (rr in 0 until H && cc in 0 until W && (grid[rr][cc] == 0 || (rr == r2 && cc == c2))) {
                    // A cell already reached in this direction with no more turns is not queued
                    // again, but the run keeps sliding past it.
                    if (best[rr][cc][d] <= turns) {
                        rr += dirs[d][0]; cc += dirs[d][1]; continue
                    }
                    best[rr][cc][d] = turns
                    val ns = Node(rr, cc, d, turns)
                    // The parent is always the node where this straight run began, not the
                    // previous cell. Backtracking therefore jumps from corner to corner.
                    // Data-class equality makes the copy match the key stored for s.
                    parent[ns] = if (s.dir == -1) s else Node(s.r, s.c, s.dir, s.turns)
                    // Reaching the target ends the search at once, through this break and the
                    // checks at the direction loop and the outer loop.
                    if (rr == r2 && cc == c2) { end = ns; break }
                    dq.addLast(ns)
                    rr += dirs[d][0]; cc += dirs[d][1]
                }
                if (end != null) break
            }
        }

        // رجّع القيم
        grid[r1][c1] = startType
        grid[r2][c2] = targetType

        if (end == null) return null

        // بناء المسار العقَدي
        val nodes = mutableListOf<Pair<Int, Int>>()
        nodes.add(r2 to c2)
        var curNode: Node? = end
        // نمشي للخلف من الهدف إلى start
        while (curNode != null && (curNode.r != r1 || curNode.c != c1)) {
            nodes.add(curNode.r to curNode.c)
            curNode = parent[curNode]
        }
        nodes.add(r1 to c1)
        // Reversing puts the points in order from start to target.
        nodes.reverse()

        // ضغط النقاط: احتفظ فقط بنقاط الانعطاف
        val pts = mutableListOf<Pair<Int, Int>>()
        // The first and last points are always kept. A middle point is kept when the step vector
        // into it differs from the step out of it. For example, in (1,1)→(1,4)→(3,4) the steps
        // (0,3) and (2,0) differ, so (1,4) stays.
        pts.add(nodes.first())
        for (i in 1 until nodes.lastIndex) {
            val prev = nodes[i - 1]
            val cur = nodes[i]
            val next = nodes[i + 1]
            val dirPrev = (cur.first - prev.first) to (cur.second - prev.second)
            val dirNext = (next.first - cur.first) to (next.second - cur.second)
            if (dirPrev != dirNext) pts.add(cur)
        }
        pts.add(nodes.last())

        return pts
    }

    /* ===================== تحويل نقاط الشبكة إلى إحداثيات الشاشة ===================== */

    private fun pathToPoints(gridPts: List<Pair<Int, Int>>): List<PointF> {
        // Each cell's centre is placed by spacing and cell width. For example, with a width of 600
        // px, a spacing of 6 px and size 6: totalGap is 42 and cell is 93, so column 1 is centred
        // at left+52.5 and border column 0 at left-46.5. Paths along the border are therefore
        // drawn just outside the tiles.
        val totalGap = cellSpacingPx * (size + 1)
        val cell = (rv.width - totalGap).toFloat() / size.toFloat()
        val originX = rv.left + cellSpacingPx
        val originY = rv.top + cellSpacingPx
        return gridPts.map { (rr, cc) ->
            val left = originX + (cc - 1) * (cell + cellSpacingPx)
            val top = originY + (rr - 1) * (cell + cellSpacingPx)
            PointF(left + cell / 2f, top + cell / 2f)
        }
    }
    private val cellSpacingPx by lazy { 6.dp(this) }   // نفس spacing اللي مستخدم في GridSpacingItemDecoration

    /* ===================== تلميح/خلط/نهايات ===================== */

    private fun hint() {
        // Scans tiles row by row and stops at the first same-type pair that findPath connects.
        for (r1 in 1..size) for (c1 in 1..size) {
            val t = grid[r1][c1]
            if (t == 0) continue
            for (r2 in r1..size) for (c2 in 1..size) {
                // r2 starts at r1, and within the same row only later columns are tried, so each
                // unordered pair is tested once.
                if (r1 == r2 && c2 <= c1) continue
                if (grid[r2][c2] != t) continue
                val path = findPath(r1, c1, r2, c2)
                if (path != null) {
                    overlay.show(pathToPoints(path))
                    val p1 = (r1 - 1) * size + (c1 - 1)
                    val p2 = (r2 - 1) * size + (c2 - 1)
                    // The player's own pick is dropped too, so the next tap starts a new pair.
                    selectedPos = null
                    // The hinted tiles flash one after the other: p1 at once, p2 after 250 ms, and
                    // the highlight clears at 600 ms.
                    adapter.selectedPos = p1
                    handler.postDelayed({ adapter.selectedPos = p2 }, 250)
                    handler.postDelayed({ adapter.selectedPos = null }, 600)
                    return
                }
            }
        }
        // When no pair connects, the remaining tiles are reshuffled.
        play(sBad, 0.6f)
        shuffleRemain()
    }

    /**
     * Only the occupied cells receive the shuffled types, so empty cells stay empty and the count
     * of each type is unchanged. leftPairs therefore stays valid. Every cell is then pushed to the
     * adapter.
     */
    private fun shuffleRemain() {
        val list = mutableListOf<Int>()
        for (r in 1..size) for (c in 1..size) if (grid[r][c] != 0) list.add(grid[r][c])
        if (list.isEmpty()) return
        list.shuffle()
        var k = 0
        for (r in 1..size) for (c in 1..size) if (grid[r][c] != 0) {
            grid[r][c] = list[k++]
        }
        var pos = 0
        for (r in 1..size) for (c in 1..size) {
            adapter.setType(pos++, grid[r][c])
        }
        selectedPos = null
        adapter.selectedPos = null
    }

    private fun showEndDialog(win: Boolean) {
        val v = layoutInflater.inflate(R.layout.dialog_puzzle_end, null, false)
        val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
        val tvSummary = v.findViewById<TextView>(R.id.tvSummary)
        val btnReplay = v.findViewById<TextView>(R.id.btnReplay)
        val btnShare = v.findViewById<TextView>(R.id.btnShare)
        val btnExit = v.findViewById<TextView>(R.id.btnExit)

        tvTitle.text = if (win) "🎉 المستوى اكتمل!" else "⏱️ انتهى الوقت"
        tvSummary.text = "النقاط: $score • الحجم: ${size}×${size} • المستوى: ${levelIdx + 1}"

        // The dialog cannot be cancelled, so the player has to pick replay, share or exit.
        val dlg = AlertDialog.Builder(this)
            .setView(v)
            .setCancelable(false)
            .create()

        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // After a win the button moves to the next size. After a loss it replays the same size,
        // and the score is kept in both cases.
        btnReplay.text = if (win) "التالي" else "إعادة المستوى"

        btnReplay.setOnClickListener {
            dlg.dismiss()
            maybeShowInterstitialThen {
                if (win) nextLevel() else newGame(resetScore = false)
            }
        }

        // Sharing leaves the dialog open, so the player can still choose replay or exit
        // afterwards.
        btnShare.setOnClickListener {
            val msg = if (win)
                "أنهيت المستوى ${levelIdx + 1}! نقاطي: $score"
            else
                "خسرت في المستوى ${levelIdx + 1}. نقاطي: $score"
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, msg)
            }
            startActivity(Intent.createChooser(share, "مشاركة النتيجة"))
        }

        btnExit.setOnClickListener {
            dlg.dismiss()
            finish()
        }

        dlg.show()
    }

    /**
     * Starting at 0 lets the first gap check pass, since the current time minus 0 exceeds 90 000
     * ms.
     */
    private var lastInterstitialShownAt = 0L
    private val minInterstitialGapMs = 90_000L // تهدئة بين الإعلانات
    private var interstitialAd: InterstitialAd? = null
    private var pendingInterstitialFlow = false

    /**
     * Clears the slot first, and the callbacks fill it only when a load succeeds.
     */
    private fun preloadInterstitial() {
        interstitialAd = null
        InterstitialAd.load(
            this,
            getString(R.string.admob_interstitial_unit2),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { interstitialAd = ad }
                override fun onAdFailedToLoad(error: LoadAdError) { interstitialAd = null }
            }
        )
    }

    private fun maybeShowInterstitialThen(actionAfterAd: () -> Unit) {
        val now = System.currentTimeMillis()
        // Only a dismissal updates the timestamp, so a failed show does not start the 90-second
        // cooldown.
        val shouldShow = now - lastInterstitialShownAt >= minInterstitialGapMs
        val ad = interstitialAd

        if (ad != null && shouldShow) {
            pendingInterstitialFlow = true
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                // The slot is emptied as soon as the ad shows, so the same ad cannot be shown
                // twice.
                override fun onAdShowedFullScreenContent() { interstitialAd = null }
                override fun onAdDismissedFullScreenContent() {
                    lastInterstitialShownAt = System.currentTimeMillis()
                    pendingInterstitialFlow = false
                    actionAfterAd()
                    preloadInterstitial()
                }
                override fun onAdFailedToShowFullScreenContent(err: AdError) {
                    pendingInterstitialFlow = false
                    actionAfterAd()
                    preloadInterstitial()
                }
            }
            ad.show(this)
        } else {
            // مفيش إعلان جاهز/أو مش وقته، كمل اللعبة
            actionAfterAd()
            // An ad that is loaded but still inside the cooldown is kept for later. A reload is
            // started only when none is loaded.
            if (ad == null) preloadInterstitial()
        }
    }

    /* ===================== Utils ===================== */

    private fun formatTime(s: Int): String {
        // For example, 125 gives "02:05". The timer stops at 0, so the value never goes below
        // zero.
        val m = s / 60
        val ss = s % 60
        return String.format("%02d:%02d", m, ss)
    }

}
