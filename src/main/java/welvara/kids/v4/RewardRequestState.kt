/*
 * Guards one rewarded-ad request as a one-way state machine; each method returns true only when it
 * changes state.
 */
package welvara.kids.v4

/**
 * Tracks one rewarded-ad show request. Rewarding is valid only after the ad has actually
 * started showing and before it has been finished; finished makes every later callback inert.
 */
class RewardRequestState {
    var showing: Boolean = false
        private set
    var earned: Boolean = false
        private set
    var finished: Boolean = false
        private set

    fun beginShow(): Boolean {
        if (finished || showing) return false
        showing = true
        return true
    }

    fun earn(): Boolean {
        if (!showing || finished || earned) return false
        earned = true
        return true
    }

    /**
     * finish() also works without beginShow(); after that, beginShow() and earn() always return
     * false.
     */
    fun finish(): Boolean {
        if (finished) return false
        finished = true
        return true
    }
}
