/*
 * Returns two shuffled copies of each index below count. A count outside 2..12 throws.
 */
package welvara.kids.v4

object CityGameRules {
    fun pairs(count: Int): IntArray {
        require(count in 2..12)
        return (0 until count).flatMap { listOf(it, it) }.shuffled().toIntArray()
    }
}
