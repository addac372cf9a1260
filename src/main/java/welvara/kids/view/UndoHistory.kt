/*
 * Keeps snapshots in a list with a cursor index, where -1 means empty. push drops any redo
 * entries, appends, and moves the cursor to the end. undo and redo only move the cursor. trim
 * enforces capacity by dropping the oldest entries and shifting index down.
 */
package welvara.kids.view

/**
 * Bounded undo/redo history for whole-state snapshots.
 *
 * [current] is the state at the cursor. Rewinding or replaying history never
 * pushes another entry. Invariants:
 *
 * - [index] always points at the current state.
 * - Snapshots after the cursor are discarded on the first push after an undo.
 * - The oldest retained snapshot is removed once capacity is exceeded.
 *
 * Not thread-safe; synchronization is left to the caller.
 */
class UndoHistory<T : Any>(capacity: Int) {
    /**
     * Values below 1 become 1. The setter trims at once, so lowering capacity can drop old
     * snapshots immediately.
     */
    var capacity: Int = capacity.coerceAtLeast(1)
        set(value) {
            field = value.coerceAtLeast(1)
            trim()
        }

    private val states = ArrayList<T>()
    var index: Int = -1
        private set

    val size: Int get() = states.size
    val canUndo: Boolean get() = index > 0
    /**
     * This is false when empty (index -1) or at the newest entry; size 3 with index 1 gives true.
     */
    val canRedo: Boolean get() = index in 0 until states.lastIndex
    val current: T? get() = states.getOrNull(index)

    fun reset(initial: T) {
        states.clear()
        states += initial
        index = 0
    }

    fun clear() {
        states.clear()
        index = -1
    }

    fun push(state: T) {
        if (index < 0) {
            reset(state)
            return
        }

        // After undos, entries past the cursor are removed before appending.
        while (states.lastIndex > index) states.removeAt(states.lastIndex)
        states += state
        index = states.lastIndex
        trim()
    }

    /** Rewind the cursor and return the state that must be displayed next. */
    fun undo(): T? = if (canUndo) states[--index] else null

    /** Advance the cursor and return the state that must be displayed next. */
    fun redo(): T? = if (canRedo) states[++index] else null

    private fun trim() {
        while (states.size > capacity) {
            // With capacity 2, states [a,b,c] and index 2, a is removed and index becomes 1.
            if (index > 0) {
                states.removeAt(0)
                index--
            } else states.removeAt(states.lastIndex) // defensive: preserve current
        }
    }
}
