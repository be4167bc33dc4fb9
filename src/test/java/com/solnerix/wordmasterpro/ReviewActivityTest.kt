/*
 * Exercises ReviewActivity under Robolectric by filling QuizActivity's static wrong and correct
 * lists, then building the review screen and driving it with clicks, lifecycle calls and idle
 * periods. Each check reads back the review text, the green span marking the row being read, and
 * the text-to-speech shadow's record of spoken words, so reading order and timing are asserted
 * through what was highlighted and spoken.
 */
package com.solnerix.wordmasterpro

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ReviewActivityTest : AppTest() {

    /**
     * Prompts paired with the English targets apple, water and book in the lists below.
     */
    private val apple = "\uC0AC\uACFC"
    private val water = "\uBB3C"
    private val book = "\uCC45"

    /**
     * Holds every text spoken since the test began, so later checks use takeLast to see only the
     * newest reading.
     */
    private fun spoken() = shadowOf(MenuActivity.tts).spokenTextList

    // The row drawn highlighted, the one being read.
    private fun highlighted(review: ReviewActivity): String {
        // Throws if the text is not Spanned or no span has this green, so a missing highlight
        // fails the test.
        val text = review.findViewById<TextView>(R.id.textReview).text as Spanned
        val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
            .first { it.foregroundColor == Color.rgb(30, 130, 0) }
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString()
    }

    /**
     * Kept so tests can pause, stop and start the same activity instance.
     */
    private lateinit var controller: ActivityController<ReviewActivity>

    /**
     * The static lists are filled after the menu click and before setup, since setup runs create,
     * start and resume, and the review reads them then.
     */
    private fun openReview(): ReviewActivity {
        openMenu().findViewById<View>(R.id.startbutton).performClick()
        QuizActivity.mode = 1
        QuizActivity.wrongTargets.addAll(listOf("apple", "water"))
        QuizActivity.wrongPrompts.addAll(listOf(apple, water))
        QuizActivity.wrongHints.addAll(listOf("[sa-gwa]", "[mul]"))
        QuizActivity.correctTargets.add("book")
        QuizActivity.correctPrompts.add(book)
        QuizActivity.correctHints.add("[chaek]")
        controller = Robolectric.buildActivity(ReviewActivity::class.java).setup()
        return controller.get()
    }

    @Test
    fun wrongAnswersAreListedAndReadInTurn() {
        val review = openReview()
        val text = review.findViewById<TextView>(R.id.textReview).text.toString()
        // The header counts the wrong list, two entries here.
        assertTrue(text.contains(" - " + review.getString(R.string.wronganswer) + " (2) -"))
        // Each row is prompt, hint, a newline, then the target.
        assertTrue(text.contains("$apple [sa-gwa]\napple"))
        assertFalse(text.contains(review.getString(R.string.rightanswer)))
        idle()
        // The first idle highlights the first row; the one after it moves the highlight to the
        // second.
        assertEquals(apple + " ", highlighted(review))
        idle(200)
        assertEquals(water + " ", highlighted(review))
        idle(1000)
        // outside Korean each word is read before its meaning, then the reading stops
        assertEquals(listOf(apple, "apple", water, "water"), spoken())
    }

    @Test
    fun checkBoxesSwitchTheListsAndRestartTheReading() {
        val review = openReview()
        idle(1000)
        // Ticking checkBox2 adds the right-answer list and restarts the reading at the first wrong
        // row.
        review.findViewById<View>(R.id.checkBox2).performClick()
        idle()
        assertTrue(ReviewActivity.showRightAnswers)
        assertEquals(apple + " ", highlighted(review))
        assertTrue(review.findViewById<TextView>(R.id.textReview).text.contains(review.getString(R.string.rightanswer) + " (1)"))
        // Unticking checkBox1 leaves only the right list, so the reading restarts at book.
        review.findViewById<View>(R.id.checkBox1).performClick()
        assertFalse(ReviewActivity.showWrongAnswers)
        idle()
        assertEquals(book + " ", highlighted(review))
        idle(1000)
        val text = review.findViewById<TextView>(R.id.textReview).text.toString()
        assertFalse(text.contains(review.getString(R.string.wronganswer)))
        assertEquals(listOf(book, "book"), spoken().takeLast(2))
    }

    @Test
    fun theReadingStopsWithTheScreenAndStartsOverWhenItReturns() {
        openReview()
        idle()
        // While stopped, idling must add nothing to the spoken list.
        controller.pause().stop()
        val before = spoken().size
        idle(1000)
        assertEquals(before, spoken().size)
        // Starting again reads both rows from the top.
        controller.start()
        idle(1000)
        assertEquals(listOf(apple, "apple", water, "water"), spoken().takeLast(4))
    }

    @Test
    fun continueClearsTheListsAndOpensTheNextDay() {
        val review = openReview()
        val close = review.findViewById<TextView>(R.id.closeButton)
        assertEquals("Continue to DAY 2", close.text.toString())
        close.performClick()
        assertTrue(QuizActivity.wrongTargets.isEmpty() && QuizActivity.correctTargets.isEmpty())
        assertEquals(3, ReviewActivity.dayNumber)
        assertTrue(review.isFinishing)
        // The intent recorded by the shadow must target QuizActivity.
        assertEquals(QuizActivity::class.java.name, shadowOf(review).nextStartedActivity.component!!.className)
    }

    @Test
    fun toolbarRestartsAndStopsTheReading() {
        val review = openReview()
        val menu = checkToolbarLinks(review)
        idle(1000)
        // A refresh resets tickCount to 0.
        review.onOptionsItemSelected(menu.findItem(R.id.add_refresh))
        assertEquals(0, ReviewActivity.tickCount)
        idle(1000)
        assertEquals(listOf(apple, "apple", water, "water"), spoken().takeLast(4))
        // a refresh in the middle of the reading starts it over at the same pace
        review.onOptionsItemSelected(menu.findItem(R.id.add_refresh))
        // After 50, a second refresh restarts the count; 150 later tickCount is 2 and only the
        // first row has been spoken, as at the start of a fresh reading.
        idle(50)
        review.onOptionsItemSelected(menu.findItem(R.id.add_refresh))
        idle(150)
        assertEquals(listOf(apple, "apple"), spoken().takeLast(2))
        assertEquals(2, ReviewActivity.tickCount)
        idle(1000)
        val volume = menu.findItem(R.id.add_volume)
        // Muting swaps the icon to volume_off, and a refresh while muted speaks nothing.
        review.onOptionsItemSelected(volume)
        assertEquals(R.drawable.volume_off, iconOf(volume))
        val before = spoken().size
        review.onOptionsItemSelected(menu.findItem(R.id.add_refresh))
        idle(1000)
        assertEquals(before, spoken().size)
        // Unmuting reads the two rows once, adding exactly four entries.
        review.onOptionsItemSelected(volume)
        assertEquals(R.drawable.volume_up, iconOf(volume))
        idle(1000)
        assertEquals(listOf(apple, "apple", water, "water"), spoken().takeLast(4))
        assertEquals(before + 4, spoken().size)
    }
}
