/*
 * Checks the lotto panel through its 45 number views, counting a number as drawn when its view has
 * a coloured background. Draws are made repeatable by swapping the presenter's Random before a
 * refresh, and the year spinner and the panel's back button are driven as a user would drive them.
 */
package com.solnerix.wordmasterpro

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.random.Random

class LottoPanelTest : AppTest() {

    private fun numberViews(activity: MenuActivity) = (1..45).map {
        // Ids come from R.id by reflection, so getField throws if any of lottoTextN1 to
        // lottoTextN45 is missing.
        activity.findViewById<TextView>(R.id::class.java.getField("lottoTextN$it").getInt(null))
    }

    // The numbers whose views are marked as drawn.
    private fun marked(activity: MenuActivity) = numberViews(activity)
        .filter { (it.background as? ColorDrawable)?.color.let { c -> c != null && c != Color.TRANSPARENT } }
        .map { it.text.toString().toInt() }

    @Test
    fun panelShowsOneToFortyFiveWithSixDistinctNumbersMarked() {
        val activity = openMenu()
        assertEquals((1..45).map { it.toString() }, numberViews(activity).map { it.text.toString() })
        val drawn = marked(activity)
        assertEquals(6, drawn.size)
        // Both sides are sorted, because drawnNumbers keeps draw order while marked() keeps view
        // order.
        assertEquals(drawn.sorted(), activity.lottoPresenter.drawnNumbers.sorted())
    }

    @Test
    fun refreshDrawsAgainAndPrizeShowsTheDrawInAscendingOrder() {
        val activity = openMenu()
        // Seeds 1 and 2 give two fixed draws that differ from each other.
        activity.lottoPresenter.random = Random(1)
        activity.findViewById<View>(R.id.refreshLottoButton).performClick()
        val first = marked(activity)
        activity.lottoPresenter.random = Random(2)
        activity.findViewById<View>(R.id.refreshLottoButton).performClick()
        val second = marked(activity)
        assertEquals(6, second.size)
        assertNotEquals(first, second)
        activity.findViewById<View>(R.id.viewLottoPrize).performClick()
        idle()
        assertEquals(second.sorted().joinToString(", "), snackbarText(activity))
    }

    @Test
    fun onlyTheNineteenOrOlderEntryShowsTheNumbers() {
        val activity = openMenu()
        val spinner = activity.findViewById<Spinner>(R.id.spinnerYear)
        assertEquals(View.INVISIBLE, numberViews(activity)[0].visibility)
        for ((entry, visibility) in listOf(2 to View.VISIBLE, 1 to View.INVISIBLE, 0 to View.INVISIBLE)) {
            spinner.setSelection(entry)
            // A selection reaches onItemSelected through the looper, so the looper is run before
            // each check.
            idle()
            assertEquals(setOf(visibility), numberViews(activity).map { it.visibility }.toSet())
        }
    }

    @Test
    fun panelBackButtonActsAsTheBackKey() {
        val activity = openMenu()
        // lastBackPressTime starts at 0, so the clock is moved 10 seconds on; this keeps the first
        // press outside the window, and it shows the hint.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        activity.findViewById<View>(R.id.lottoBackButton).performClick()
        idle()
        assertEquals(activity.getString(R.string.backfinishmsg), snackbarText(activity))
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.lottoBackButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
