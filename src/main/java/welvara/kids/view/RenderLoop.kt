/*
 * Runs a caller-supplied frame callback repeatedly on one named background thread. Two fields
 * track it: active is the exit signal that runLoop checks before each frame, and thread is the
 * last spawned thread, used for liveness checks and joining. start and stop serialize on lock.
 * stop clears active before interrupting and joining, so the loop ends after its current frame.
 */
package welvara.kids.view

/**
 * A restartable render thread that never overlaps itself.
 *
 * [start] spawns a background thread that invokes [frame] repeatedly until [stop].
 * Calling [start] on a loop that is still shutting down joins it to completion
 * first, so at most one loop thread is ever running. It is safe to call [start]
 * immediately after [stop].
 */
class RenderLoop(
    private val threadName: String,
    private val frame: () -> Unit,
) {
    // The loop thread keeps running while it is the active one.
    @Volatile private var active: Thread? = null
    @Volatile private var thread: Thread? = null // used by isAlive; cleared by stop
    private val lock = Any()

    val isAlive: Boolean get() = synchronized(lock) { thread?.isAlive == true }

    /** Start the loop. Returns false if it was already running. */
    fun start(): Boolean = synchronized(lock) {
        val t = thread
        if (t != null && t.isAlive) {
            // A live thread that is still active is a running loop. A live thread whose active was
            // cleared is a loop finishing its last frame.
            if (active === t) return false // already running
            // Reentrancy from inside frame(): joining the current thread
            // would self-deadlock.
            check(t !== Thread.currentThread()) { "start() from inside frame()" }
            // Prior loop is still shutting down: join, then spawn.
            joinFully(t)
        }
        // Both fields are set before fresh.start(), so the first check in runLoop already sees its
        // own thread as active.
        val fresh = Thread({ runLoop() }, threadName)
        active = fresh
        thread = fresh
        fresh.start()
        true
    }

    /**
     * Stop the loop: signal exit, interrupt the loop thread, and join so the
     * caller can immediately [start] again. Idempotent. Safe to call from
     * inside [frame] (own-thread reentrancy): it returns right after signalling
     * exit and does NOT join the calling thread (a thread cannot join itself).
     */
    fun stop() {
        // This check runs before taking lock, so a stop from inside frame never waits on a lock
        // held by a start that is joining this same thread.
        if (thread === Thread.currentThread()) {
            active = null // fast check
            return
        }
        synchronized(lock) {
            val t = thread
            if (t != null) {
                active = null // fast check
                if (t === Thread.currentThread()) return
                t.interrupt()
                joinFully(t)
                // Cleared only after the join, so a stop from inside the last frame still finds its
                // own thread above. Clearing makes a repeated stop a no-op and isAlive false.
                thread = null // slow check
            }
        }
    }

    /** Join [t] to completion, restoring the interrupt flag we may have consumed. */
    private fun joinFully(t: Thread) {
        var interrupted = false
        while (t.isAlive) {
            try {
                t.join()
            } catch (e: InterruptedException) {
                interrupted = true // keep joining; restore the flag afterwards
            }
        }
        // The interrupt flag is set again so callers still observe the interruption that join
        // swallowed.
        if (interrupted) Thread.currentThread().interrupt()
    }

    private fun runLoop() {
        val me = Thread.currentThread()
        // The comparison is by identity, so the loop exits once active is cleared or replaced by a
        // newer thread.
        while (active === me) {
            frame()
        }
    }
}
