/*
 * UI tests for the floating companion, found by its content description 记账伙伴. They cover turning
 * it on and off and picking mate and skin in its shop, the greeting on a tap, moving sides by hold
 * and drag, and the line it speaks after an expense is saved. Results are read back from Prefs and
 * from the Mates state holders.
 */
package com.velvenia.ledger

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.click
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MateTest : LedgerTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * True while at least one node carries the companion's content description.
     */
    private fun mateShown() = rule.onAllNodesWithContentDescription("记账伙伴").fetchSemanticsNodes().isNotEmpty()

    @Test fun shopSwitchesMateSkinAndOverlay() {
        start(rule)
        rule.openFromMine("记账伙伴")
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(3000) { mateShown() }
        assertTrue(Prefs.mateOn(app))
        rule.onAllNodesWithContentDescription("下一个")[0].performClick()
        rule.waitText("福圆")
        assertEquals("fu", Prefs.mateId(app))
        rule.onNodeWithText("墨金").performScrollTo().performClick()
        assertEquals("mo", Prefs.mateSkin(app, "fu"))
        // The shown value joins the mate id and the skin with a bar.
        assertEquals("fu|mo", Mates.shown.value)
        assertEquals("su", Mates.skinKey(Prefs.mateSkin(app, "jin")))
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.waitUntil(3000) { !mateShown() }
        assertFalse(Prefs.mateOn(app))
    }

    @Test fun tapGreetsAndHoldThenDragMovesToTheOtherSide() {
        Prefs.setMateOn(app, true)
        start(rule)
        // Collects what hello returns over 60 calls, so the greeting shown after the tap can be
        // matched against the set.
        val greetings = (1..60).map { Mates.hello(app).text }.toSet()
        // Out, the mate breathes without end: the clock is driven by hand so its 5 s tuck waits.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("记账伙伴").performTouchInput { click() }
        rule.mainClock.advanceTimeBy(300)
        assertTrue(greetings.any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        // The companion starts on the right side.
        assertTrue(Prefs.mateRight(app))
        rule.onNodeWithContentDescription("记账伙伴").performTouchInput { down(center) }
        // Keeps the finger down for over a second of real time before moving, so the gesture is a
        // hold and not a tap.
        Thread.sleep(1100)
        rule.onNodeWithContentDescription("记账伙伴").performTouchInput {
            // Ten steps of −80 px drag it 800 px to the left; after release it sits on the left
            // side.
            repeat(10) { moveBy(Offset(-80f, 10f)) }
            up()
        }
        rule.mainClock.advanceTimeBy(300)
        assertFalse(Prefs.mateRight(app))
    }

    @Test fun savingAnExpenseGetsALineOfTheCurrentMate() {
        Prefs.setMateOn(app, true)
        start(rule)
        rule.onNodeWithText("记一笔").performClick()
        rule.waitText("保存")
        rule.onNode(hasSetTextAction()).performTextReplacement("12")
        rule.onNodeWithText("餐饮").performScrollTo().performClick()
        // From here the clock is stepped by hand, so the spoken line is checked 300 ms after the
        // save.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("保存").performClick()
        rule.mainClock.advanceTimeBy(300)
        val said = Mates.said.value!!
        assertEquals(Mates.of(Prefs.mateId(app)).name, said.name)
        rule.onNodeWithText(said.text).assertExists()
    }
}
