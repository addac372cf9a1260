/*
 * Checks the star, favorite and card-dealing rules by calling StarBank, Prefs and CityGameRules
 * directly under Robolectric, with no activity started. Each test compares returned counts,
 * balances and lists with fixed numbers. One test rewrites the stored day so that StarBank treats
 * the next earning as a new day.
 */
package welvara.kids.v4

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import welvara.kids.Host

/** The rules that the stars, the store and the games rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app by lazy { Host.app() }

    /**
     * Reading the lazy property makes Host.app() run before each test body.
     */
    @Before fun setUp() { app }

    @Test fun starBankCapsEachDayAndResetsOnANewDay() {
        // 29 wins give 58, so two stars a win. The next song gives 2 and the one after gives 0, so
        // earnings stop at 60 for the day. REWARDED still adds 5, for 65.
        repeat(29) { StarBank.earn(app, StarBank.Reason.GAME_WIN) }
        assertEquals(58, StarBank.balance(app))
        assertEquals(2, StarBank.earn(app, StarBank.Reason.SONG_DONE))
        assertEquals(0, StarBank.earn(app, StarBank.Reason.SONG_DONE))
        assertEquals(5, StarBank.earn(app, StarBank.Reason.REWARDED))
        // A stored day that no longer matches today resets the daily count but keeps the balance:
        // 65 + 2 = 67.
        Prefs.of(app).raw().edit().putInt("stars_day", 1).commit()
        assertEquals(2, StarBank.earn(app, StarBank.Reason.SONG_DONE))
        assertEquals(67, StarBank.balance(app))
    }

    @Test fun dailyVisitCountsOncePerDay() {
        assertEquals(3, StarBank.earn(app, StarBank.Reason.DAILY_VISIT))
        assertEquals(0, StarBank.earn(app, StarBank.Reason.DAILY_VISIT))
    }

    @Test fun spendRefusesAPriceAboveTheBalance() {
        StarBank.earn(app, StarBank.Reason.STORY_DONE)
        // A price of 4 against 3 stars is refused and takes nothing; an exact price empties the
        // balance.
        assertFalse(StarBank.spend(app, 4))
        assertEquals(3, StarBank.balance(app))
        assertTrue(StarBank.spend(app, 3))
        assertEquals(0, StarBank.balance(app))
    }

    @Test fun toggleFavoriteAddsThenRemoves() {
        val prefs = Prefs.of(app)
        assertTrue(prefs.toggleFavorite("s1"))
        assertEquals(setOf("s1"), prefs.favorites)
        assertFalse(prefs.toggleFavorite("s1"))
        assertEquals(emptySet<String>(), prefs.favorites)
    }

    @Test fun cityPairsDealTwoOfEachWithinBounds() {
        assertEquals((0 until 6).flatMap { listOf(it, it) }, CityGameRules.pairs(6).sorted())
        // 1 and 13 must both throw, while 6 deals each index 0..5 twice.
        for (bad in listOf(1, 13)) {
            assertTrue(runCatching { CityGameRules.pairs(bad) }.isFailure)
        }
    }
}
