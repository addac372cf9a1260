package welvara.kids.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.res.ResourcesCompat
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

class GameView(
    context: Context,
    private val events: GameEvents,
    private val onPop: () -> Unit
) : SurfaceView(context), SurfaceHolder.Callback, Runnable {

    private var thread: Thread? = null
    /**
     * Written by the UI thread in pauseThread, resumeThread and surfaceDestroyed, and read by the
     * loop thread in run(). Setting it to false ends the loop after the pass in progress.
     */
    @Volatile private var running = false
    /**
     * Makes sure onGameOver is posted at most once for each ending. resetGame and
     * grantExtraLifeAndResume clear it.
     */
    @Volatile private var gameOverPosted = false

    private var w = 0
    private var h = 0

    private var bgBitmap: Bitmap? = null
    private var bgResId: Int = 0

    private val balloons = mutableListOf<Balloon>()
    private val balloonsLock = Any()
    private val particles = mutableListOf<Particle>()
    private val particlesLock = Any()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var score = 0

    // ===== الأرواح =====
    private val MAX_LIVES = 5
    /**
     * Starts at 10, and resetGame sets it back to 10. MAX_LIVES only caps the lives added by
     * grantExtraLifeAndResume.
     */
    private var lives = 10
    private var level = 1
    private var baseSpawnIntervalMs = 700f
    private var baseSpeedPxPerSec = 250f
    private var lastTimeNs = 0L
    private var spawnAccumulatorMs = 0f
    private var elapsedForLevelUpMs = 0f
    /**
     * An extra gap, on top of both radii, that a new balloon must keep from every existing
     * balloon.
     */
    private val spawnDistanceMin = 150f

    // ===== حالة الإيقاف =====
    @Volatile private var paused = false
    /**
     * Returns the new state. While paused, update() does nothing but drawFrame still repaints the
     * frozen scene.
     */
    fun togglePause(): Boolean { paused = !paused; return paused }
    fun setPaused(p: Boolean) { paused = p }
    fun isPaused() = paused

    // ===== خلفية بصرية =====
    fun setBackgroundFromDrawable(resId: Int) {
        bgResId = resId
        // Builds the bitmap only once the surface size is known. Otherwise surfaceCreated builds
        // it later from bgResId.
        if (w > 0 && h > 0) prepareBackgroundBitmap(w, h)
    }

    private fun prepareBackgroundBitmap(viewW: Int, viewH: Int) {
        // An id of 0 clears the bitmap, so drawFrame falls back to a solid colour.
        if (bgResId == 0) { bgBitmap?.recycle(); bgBitmap = null; return }
        val dr = ResourcesCompat.getDrawable(resources, bgResId, null) ?: run { bgBitmap?.recycle(); bgBitmap = null; return }
        // The drawable is rendered once into a bitmap of the view's size, so each frame only has
        // to blit it.
        val bmp = Bitmap.createBitmap(viewW, viewH, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        dr.setBounds(0, 0, viewW, viewH)
        dr.draw(c)
        // The old bitmap is not recycled: the loop thread may be drawing it at this moment.
        bgBitmap = bmp
    }

    // ===== ندم رسمي =====
    private var endingOverlayActive = false
    private var endingElapsed = 0f
    private val endingDuration = 1.0f

    // ===== API مساعدة =====
    fun isReallyInGameOver(): Boolean = lives <= 0 || endingOverlayActive
    fun currentLives(): Int = lives

    /**
     * Registers for surface callbacks. Nothing is drawn or started until surfaceCreated runs.
     */
    init { holder.addCallback(this) }

    // ===== دورة حياة الـ SurfaceView =====
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Only the first surface starts a game. One made again on coming back goes on with it, and
        // the loop that onResume may have started already is the only one.
        val first = w == 0
        w = width; h = height
        prepareBackgroundBitmap(w, h)
        if (first) resetGame()
        resumeThread()
    }

    /**
     * Rebuilds the background at the new size. w and h also bound where new balloons spawn.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        w = width; h = height
        prepareBackgroundBitmap(w, h)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The join waits for the loop thread to exit, so the bitmap is recycled only when nothing
        // can draw it.
        running = false
        try { thread?.join() } catch (_: InterruptedException) {}
        bgBitmap?.recycle(); bgBitmap = null
    }

    /** إيقاف/تشغيل خيط الرسم يدوياً */
    fun pauseThread() {
        running = false
        try { thread?.join() } catch (_: InterruptedException) {}
    }
    fun resumeThread() {
        if (!running) {
            running = true
            // The time spent stopped is not played: the loop starts its clock again.
            lastTimeNs = 0L
            thread = Thread(this).apply { start() }
        }
    }

    /**
     * Clears all state, then starts the loop if it is not running, for example after the ending
     * stopped it.
     */
    fun restart() {
        resetGame()
        resumeThread()
    }

    private fun resetGame() {
        synchronized(balloonsLock) { balloons.clear() }
        synchronized(particlesLock) { particles.clear() }
        score = 0
        lives = 10
        level = 1
        baseSpawnIntervalMs = 700f
        baseSpeedPxPerSec = 250f
        // run() measures its first dt from this moment.
        lastTimeNs = System.nanoTime()
        spawnAccumulatorMs = 0f
        elapsedForLevelUpMs = 0f
        paused = false
        endingOverlayActive = false
        endingElapsed = 0f
        gameOverPosted = false

        // View.post sends the notifications to the UI thread, because resetGame can run elsewhere.
        post {
            events.onScoreChanged(score)
            events.onLivesChanged(lives)
            events.onLevelChanged(level)
        }
    }

    // ===== حلقة اللعبة =====
    override fun run() {
        while (running) {
            val now = System.nanoTime()
            if (lastTimeNs == 0L) lastTimeNs = now
            // dt is in seconds and never below 1 ms. A first pass with now equal to lastTimeNs
            // gives 0.001 s, and a 16.7 ms frame gives about 0.0167 s.
            val dt = (now - lastTimeNs).coerceAtLeast(1_000_000L) / 1_000_000_000f
            lastTimeNs = now

            update(dt)
            drawFrame()
        }
    }

    private fun update(dt: Float) {
        if (paused) return

        // While the ending runs, nothing spawns, moves or scores; only the fade clock advances.
        if (endingOverlayActive) {
            endingElapsed += dt
            // Waits 0.2 s past the one-second fade before acting. The lambda checks lives again,
            // so a life granted in the meantime suppresses onGameOver.
            if (endingElapsed >= endingDuration + 0.2f) {
                if (!gameOverPosted) {
                    gameOverPosted = true
                    post {
                        if (lives <= 0) events.onGameOver(score, level)
                    }
                }
                // Stops the loop after this frame is drawn; grantExtraLifeAndResume or restart
                // must start it again.
                running = false
            }
            return
        }

        // Spawn
        spawnAccumulatorMs += dt * 1000f
        // The interval shrinks by 8% of the base per level, with a floor. Level 1 gives 700 ms,
        // level 5 gives 476 ms, and level 11 would give 140 ms, so it is raised to 220 ms.
        val spawnInterval = (baseSpawnIntervalMs * (1f - 0.08f * (level - 1))).coerceAtLeast(220f)
        // A loop rather than an if, so a long frame spawns several times to catch up. Each attempt
        // may still add nothing if spacing rejects it.
        while (spawnAccumulatorMs >= spawnInterval) {
            spawnAccumulatorMs -= spawnInterval
            synchronized(balloonsLock) { spawnBalloonUnsafe() }
        }

        // Move balloons
        var lostThisFrame = 0
        // Speed rises 15% of the base per level: 250 px/s at level 1 and 325 px/s at level 3.
        val speed = baseSpeedPxPerSec * (1f + 0.15f * (level - 1))
        synchronized(balloonsLock) {
            val it = balloons.iterator()
            while (it.hasNext()) {
                val b = it.next()
                b.y -= speed * dt
                b.phase += b.phaseSpeed * dt

                // A balloon is lost only when its bottom edge has passed above the top of the
                // view, since y grows downward.
                if (b.y + b.radius < 0f) {
                    lostThisFrame++
                    it.remove()
                }
            }
        }

        if (lostThisFrame > 0) {
            // Clamped at zero. With 1 life left and 2 balloons lost in one frame, lives becomes 0,
            // not -1.
            lives = (lives - lostThisFrame).coerceAtLeast(0)
            post { events.onLivesChanged(lives) }

            if (lives <= 0) {
                endingOverlayActive = true
                endingElapsed = 0f
                // Returning here skips the particle and level-up steps for this frame.
                return
            }
        }

        // Particles
        synchronized(particlesLock) {
            val it = particles.iterator()
            while (it.hasNext()) {
                val p = it.next()
                p.age += dt
                if (p.age >= p.life) { it.remove(); continue }
                // Adds 300 px/s² of downward acceleration, so the particles fall in an arc.
                p.vy += 300f * dt
                p.x += p.vx * dt
                p.y += p.vy * dt
                // A linear fade: at age 0.225 of a 0.45 s life, alpha is 0.5.
                p.alpha = (1f - p.age / p.life).coerceIn(0f, 1f)
                // The size shrinks by 1.5% on each update call, so the shrink rate follows the
                // frame count, not dt.
                p.size *= 0.985f
            }
        }

        // Level up
        elapsedForLevelUpMs += dt * 1000f
        // Only unpaused, non-ending play time counts, because update returns earlier in those
        // states. Each 15 s raises the level by one.
        if (elapsedForLevelUpMs >= 15_000f) {
            elapsedForLevelUpMs = 0f
            level += 1
            post { events.onLevelChanged(level) }
        }
    }

    /**
     * يزيد الأرواح ويكمّل اللعبة بدون إعادة ضبط المرحلة/النقاط.
     */
    fun grantExtraLifeAndResume(livesToAdd: Int = 1) {
        // أخرج من حالة الندم/النهاية
        endingOverlayActive = false
        gameOverPosted = false

        // زِد الأرواح بحد أقصى
        val newLives = (lives + livesToAdd).coerceAtMost(MAX_LIVES)
        // Capped at MAX_LIVES. From 0 lives, adding 1 gives 1; at 5 lives, adding 1 stays at 5 and
        // no event is sent.
        if (newLives != lives) {
            lives = newLives
            // Called directly on the caller's thread, unlike the posted notifications elsewhere.
            events.onLivesChanged(lives)
        }

        // شغّل اللعب
        paused = false
        // The ending sets running to false, so the loop must be started again here.
        if (!running) {
            running = true
            thread = Thread(this).apply { start() }
        }

        // لو الشاشة فاضية، ابدأ فوراً بعدّة بالونات للحيوية
        var empty: Boolean
        // Reads the list under the lock because the loop thread may be adding to or removing from
        // it.
        synchronized(balloonsLock) { empty = balloons.isEmpty() }
        if (empty) {
            // Makes three spawn attempts; spacing may reject some of them.
            synchronized(balloonsLock) { repeat(3) { spawnBalloonUnsafe() } }
        }
    }

    private fun drawFrame() {
        val canvas = holder.lockCanvas() ?: return
        try {
            // Draws the prepared bitmap if there is one, otherwise fills with a solid colour.
            bgBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) } ?: canvas.drawColor(Color.parseColor("#F6FBFF"))

            // Copies the list under the lock so drawing does not hold it. The Balloon objects
            // themselves can still be moved by update while they are drawn.
            val snapshot = synchronized(balloonsLock) { balloons.toList() }
            for (b in snapshot) {
                val r = b.radius
                val grad = IntArray(2)
                // The gradient centre is offset up and to the left by 0.28 r, with a 1.18 r
                // radius. It runs from a lightened tint to the base colour, with a fixed alpha put
                // into the top byte.
                grad[0] = (lighten(b.baseColor, 0.45f) and 0x00FFFFFF) or (0xE6 shl 24)
                grad[1] = (b.baseColor and 0x00FFFFFF) or (0xE6 shl 24)
                paint.shader = RadialGradient(
                    b.x - 0.28f * r, b.y - 0.28f * r, r * 1.18f,
                    grad, floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
                )
                paint.style = Paint.Style.FILL
                canvas.drawCircle(b.x, b.y, r, paint)
                // Clears the shader so that the stroke and string below draw with paint.color.
                paint.shader = null

                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 4f
                paint.color = (darken(b.baseColor, 0.18f) and 0x00FFFFFF) or (0xE6 shl 24)
                canvas.drawCircle(b.x, b.y, r, paint)

                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                paint.color = (Color.rgb(80, 100, 120) and 0x00FFFFFF) or (0xE6 shl 24)
                // The string hangs 40 px straight down from the bottom of the balloon.
                canvas.drawLine(b.x, b.y + r, b.x, b.y + r + 40f, paint)

                paint.style = Paint.Style.FILL
            }

            val pSnapshot = synchronized(particlesLock) { particles.toList() }
            for (p in pSnapshot) {
                // Replaces the colour's alpha byte with the particle's fade, scaled from 0..1 to
                // 0..255.
                paint.color = (p.color and 0x00FFFFFF) or ((p.alpha * 255).toInt().coerceIn(0, 255) shl 24)
                canvas.drawCircle(p.x, p.y, p.size, paint)
            }

            if (endingOverlayActive) {
                // The dark veil and the text both fade from full to nothing over endingDuration.
                val progress = (endingElapsed / endingDuration).coerceIn(0f, 1f)
                val alpha = (220 * (1f - progress)).toInt().coerceIn(0, 220)
                paint.shader = null
                paint.color = Color.argb(alpha, 0, 0, 0)
                canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)

                paint.color = Color.WHITE
                paint.typeface = Typeface.DEFAULT_BOLD
                paint.textAlign = Paint.Align.CENTER
                paint.textSize = 54f
                // Set after color, because setting color also resets paint's alpha.
                paint.alpha = (255 * (1f - progress)).toInt().coerceIn(0, 255)
                canvas.drawText("خسرت كل الأرواح 😢", w / 2f, h / 2f, paint)
                // Restores the shared paint state that later frames rely on.
                paint.textAlign = Paint.Align.LEFT
                paint.typeface = Typeface.DEFAULT
                paint.alpha = 255
            }
        } finally {
            holder.unlockCanvasAndPost(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are consumed but ignored while paused or during the ending.
        if (paused || endingOverlayActive) return true
        // ACTION_MOVE is included, so dragging a finger across balloons pops each one it touches.
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            val tx = event.x; val ty = event.y
            var popped: Balloon? = null
            var popX = 0f; var popY = 0f; var popR = 0f; var popColor = Color.RED
            synchronized(balloonsLock) {
                // Scans from the end, so the most recently added balloon, drawn last and on top,
                // wins an overlapping touch.
                for (i in balloons.indices.reversed()) {
                    val b = balloons[i]
                    val d = hypot((b.x - tx).toDouble(), (b.y - ty).toDouble()).toFloat()
                    // The hit area is 5% larger than the drawn radius. A balloon of radius 60 pops
                    // within 63 px of its centre.
                    if (d <= b.radius * 1.05f) {
                        popped = b
                        popX = b.x; popY = b.y; popR = b.radius; popColor = b.baseColor
                        break
                    }
                }
            }
            popped?.let {
                // The lock was released after the search. The loop thread may remove the balloon
                // in between when it leaves the top, and then remove returns false and nothing is
                // scored.
                val removed = synchronized(balloonsLock) { balloons.remove(it) }
                if (removed) {
                    score++
                    post { events.onScoreChanged(score) }
                    spawnExplosion(popX, popY, popR, popColor)
                    // Runs on the thread that delivers touch events, after the particles are
                    // queued.
                    onPop()
                }
            }
        }
        return true
    }

    // ====== مولدات ======
    private fun spawnBalloonUnsafe() {
        // The radius falls in [55, 90). x keeps the whole balloon inside the width, and y starts
        // between r and r+120 px below the bottom edge.
        val r = 55f + Random.nextFloat() * 35f
        val startX = r + Random.nextFloat() * (w - 2 * r)
        val startY = h + r + Random.nextFloat() * 120f
        for (b in balloons) {
            val d = hypot((b.x - startX).toDouble(), (b.y - startY).toDouble()).toFloat()
            // Gives up on this attempt instead of retrying, so a crowded bottom edge spawns fewer
            // balloons. Callers must hold balloonsLock, because the method iterates and adds
            // without locking.
            if (d < b.radius + r + spawnDistanceMin) return
        }
        val c = randomNiceColor()
        balloons.add(
            Balloon(
                x = startX, y = startY, radius = r,
                baseColor = c, highlightColor = lighten(c, 0.35f),
                phase = (2f * Math.PI.toFloat()) * Random.nextFloat(),
                phaseSpeed = 1f + Random.nextFloat() * 2f
            )
        )
    }

    private fun spawnExplosion(cx: Float, cy: Float, baseR: Float, color: Int) {
        val particleCount = 18
        // Larger balloons burst faster. A radius of 70 gives 420 px/s, and each particle gets
        // 60–120% of that.
        val speed = 280f + 2f * baseR
        val colors = listOf(color, lighten(color, 0.45f), Color.WHITE)
        synchronized(particlesLock) {
            repeat(particleCount) {
                val ang = Random.nextFloat() * (2f * Math.PI.toFloat())
                val spd = speed * (0.6f + Random.nextFloat() * 0.6f)
                val vx = spd * cos(ang)
                // Vertical speed is flattened to 60% and shifted 80 px/s upward, so the burst
                // first rises before gravity pulls it down.
                val vy = spd * sin(ang) * 0.6f - 80f
                // About 12% of the balloon radius, varied between 70% and 150%, and never under 4
                // px.
                val size = baseR * (0.12f) * (0.7f + Random.nextFloat() * 0.8f)
                particles.add(
                    Particle(
                        x = cx, y = cy, vx = vx, vy = vy, size = size.coerceAtLeast(4f),
                        life = 0.45f, age = 0f, alpha = 1f, color = colors.random()
                    )
                )
            }
        }
    }

    private fun randomNiceColor(): Int {
        // The hue is random while saturation and value are fixed, so all balloons share one
        // brightness.
        val hsv = floatArrayOf(Random.nextFloat() * 360f, 0.95f, 0.55f)
        return Color.HSVToColor(255, hsv)
    }
    private fun lighten(color: Int, amount: Float): Int {
        val hsv = FloatArray(3); Color.colorToHSV(color, hsv)
        // Moves the value channel toward 1 by the given fraction. A value of 0.55 with amount 0.45
        // becomes about 0.75.
        hsv[2] = (hsv[2] + (1f - hsv[2]) * amount).coerceIn(0f, 1f)
        return Color.HSVToColor(255, hsv)
    }
    private fun darken(color: Int, amount: Float): Int {
        val hsv = FloatArray(3); Color.colorToHSV(color, hsv)
        // Scales the value channel down. A value of 0.55 with amount 0.18 becomes about 0.45.
        hsv[2] = (hsv[2] * (1f - amount)).coerceIn(0f, 1f)
        return Color.HSVToColor(255, hsv)
    }

    // ====== نماذج ======
    data class Balloon(
        var x: Float,
        var y: Float,
        var radius: Float,
        val baseColor: Int,
        val highlightColor: Int,
        var phase: Float,
        var phaseSpeed: Float
    )

    /**
     * life and age are in seconds, and alpha is in 0..1. update removes a particle once age
     * reaches life.
     */
    data class Particle(
        var x: Float, var y: Float, var vx: Float, var vy: Float,
        var size: Float, var life: Float, var age: Float, var alpha: Float, var color: Int
    )
}
