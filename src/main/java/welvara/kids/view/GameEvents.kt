/*
 * Callbacks through which a game reports score, lives, level and its final result.
 */
package welvara.kids.view

interface GameEvents {
    fun onScoreChanged(score: Int)
    fun onLivesChanged(lives: Int)
    fun onLevelChanged(level: Int)
    fun onGameOver(finalScore: Int, finalLevel: Int)
}
