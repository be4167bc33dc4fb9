/*
 * Tests the quiz screen as opened from the menu. Each mode's word list lands in QuizActivity's
 * companion lists, and a question and five options taken from neighbouring entries are shown and
 * spoken. Right and wrong taps change the counts, and every fifth answer leads to ReviewActivity.
 * Options are addressed relative to QuizActivity.correctIndex, so the same steps work on any
 * question.
 */
package com.solnerix.wordmasterpro

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class QuizActivityTest : AppTest() {

    private val options = listOf(R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5)
    private val right get() = options[QuizActivity.correctIndex]
    /**
     * The option after the right one, wrapping around: correctIndex 4 gives options[0].
     */
    private val wrong get() = options[(QuizActivity.correctIndex + 1) % 5]
    /**
     * Null when nothing has been spoken since it was last cleared.
     */
    private fun spoken() = shadowOf(MenuActivity.tts).lastSpokenText

    @Before
    fun registerBeep() {
        // Gives the media-player shadow information for the beep resource, 100 ms long with no
        // preparation delay, so the quiz's player can load it.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://com.solnerix.wordmasterpro/${R.raw.beep}"),
            ShadowMediaPlayer.MediaInfo(100, 0)
        )
    }

    @Test
    fun everyModeReadsItsWordListWithRomanizedHints() {
        val firstEntries = mapOf(
            R.id.radioButtonA to listOf("ga", "\uAC00", "[ga]"),
            R.id.radioButton0 to listOf("Hello", "\uC548\uB155\uD558\uC138\uC694", "[an-nyeong-ha-se-yo]"),
            R.id.radioButton1 to listOf("apple", "\uC0AC\uACFC", "[sa-gwa]"),
            R.id.radioButton2 to listOf("weather", "\uB0A0\uC528", "[nal-ssi]"),
            R.id.radioButton3 to listOf("experience", "\uACBD\uD5D8", "[gyeong-heom]"),
            R.id.radioButton4 to listOf("economy", "\uACBD\uC81C", "[gyeong-je]"),
            R.id.radioButton5 to listOf("philosophy", "\uCCA0\uD559", "[cheol-hak]"),
        )
        for ((button, entry) in firstEntries) {
            // Each start through the same menu reloads the companion lists for the chosen mode.
            start(button, QuizActivity::class.java)
            assertEquals(entry, listOf(QuizActivity.targetWords[0], QuizActivity.promptWords[0], QuizActivity.hintWords[0]))
            assertTrue(QuizActivity.targetWords.size >= 10 && "solnerix" !in QuizActivity.targetWords)
            assertEquals(QuizActivity.targetWords.size, QuizActivity.hintWords.size)
        }
        // outside Korean, a meaning is cut at its first comma ("breakfast;<a-chim>, <a-chim-bap>")
        start(R.id.radioButton2, QuizActivity::class.java)
        val breakfast = QuizActivity.targetWords.indexOf("breakfast")
        assertEquals(listOf("\uC544\uCE68", "[a-chim]"), listOf(QuizActivity.promptWords[breakfast], QuizActivity.hintWords[breakfast]))
    }

    @Test
    fun aQuestionAndFiveNeighbouringOptionsAreShownAndSpoken() {
        val quiz = start(R.id.radioButton1, QuizActivity::class.java)
        // In this mode the question shows the target word, and that word is spoken.
        assertEquals(QuizActivity.currentTarget, text(quiz, R.id.textViewQ))
        assertEquals(QuizActivity.currentTarget, spoken())
        assertEquals(QuizActivity.currentPrompt + " " + QuizActivity.currentHint, text(quiz, right))
        // Taking the text before the first space drops the bracketed hint.
        val shown = options.map { text(quiz, it).substringBefore(" ") }
        val at = QuizActivity.promptWords.indexOf(QuizActivity.currentPrompt)
        val size = QuizActivity.promptWords.size
        // The options are five consecutive prompt words with the answer at correctIndex, wrapping
        // around: with 20 words, the answer at 1 and correctIndex 3, they are entries 18, 19, 0, 1
        // and 2.
        assertEquals((at - QuizActivity.correctIndex until at - QuizActivity.correctIndex + 5)
            .map { QuizActivity.promptWords[(it + size) % size] }, shown)
        // The score line shows three dots until a score exists.
        assertEquals("...", text(quiz, R.id.textViewS))
    }

    @Test
    fun aRightTapCountsSpeaksAndMovesOnToTheReviewEveryFifthQuestion() {
        val quiz = start(R.id.radioButton1, QuizActivity::class.java)
        // These are the five right-answer messages, right1 to right5, read by reflection; each
        // right tap toasts one of them.
        val rights = (1..5).map { quiz.getString(R.string::class.java.getField("right$it").getInt(null)) }
        for (question in 1..4) {
            // the answer is spoken in the other language than the question's
            val answer = if (text(quiz, R.id.textViewQ) == QuizActivity.currentTarget) QuizActivity.currentPrompt
                else QuizActivity.currentTarget
            quiz.findViewById<View>(right).performClick()
            assertEquals(question, QuizActivity.correctCount)
            assertTrue(ShadowToast.getTextOfLatestToast() in rights)
            assertEquals(answer, spoken())
            assertEquals("...", text(quiz, R.id.textViewS))
            // The next question follows a delay; 3000 ms of looper time lets answeredCount move on
            // to the question now shown.
            idle(3000)
            assertEquals(question + 1, QuizActivity.answeredCount)
        }
        // the fifth question, answered wrong first: 4 of 5
        quiz.findViewById<View>(wrong).performClick()
        // 80.0% is 4 of 5: the wrong tap settles the fifth question as missed before the right tap
        // comes.
        assertEquals("80.0%", text(quiz, R.id.textViewS))
        quiz.findViewById<View>(right).performClick()
        // A right tap after a wrong one on the same question adds nothing to correctCount.
        assertEquals(4, QuizActivity.correctCount)
        idle(3000)
        // After the fifth question's delay, the quiz opens ReviewActivity and closes itself.
        assertEquals(ReviewActivity::class.java.name, shadowOf(quiz).nextStartedActivity.component!!.className)
        assertTrue(quiz.isFinishing)
    }

    @Test
    fun leavingDuringTheAnswerDelayTakesItsStepOnReturnOnly() {
        val controller = startController(R.id.radioButton1, QuizActivity::class.java)
        controller.get().findViewById<View>(right).performClick()
        // The screen is stopped during the answer delay, and 10 s of looper time pass without the
        // next question.
        controller.pause().stop()
        idle(10000)
        assertEquals(1, QuizActivity.answeredCount)
        // Starting the screen again lets the pending step run.
        controller.start()
        idle(10000)
        assertEquals(2, QuizActivity.answeredCount)
    }

    @Test
    fun aWrongTapBeepsGreysTheOptionAndIsRecordedOnce() {
        val quiz = start(R.id.radioButton1, QuizActivity::class.java)
        // The beep player is private, so it is read by reflection.
        val beep = QuizActivity::class.java.getDeclaredField("beepPlayer").apply { isAccessible = true }.get(quiz) as MediaPlayer
        val tapped = wrong
        quiz.findViewById<View>(tapped).performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).state)
        assertEquals(quiz.getString(R.string.wrong1), ShadowToast.getTextOfLatestToast())
        assertEquals(Color.parseColor("#CC606060"), (quiz.findViewById<View>(tapped).background as ColorDrawable).color)
        // A second wrong tap on the same question still leaves the target recorded only once.
        quiz.findViewById<View>(options[(QuizActivity.correctIndex + 2) % 5]).performClick()
        assertEquals(listOf(QuizActivity.currentTarget), QuizActivity.wrongTargets)
        assertEquals(0, QuizActivity.correctCount)
    }

    @Test
    fun toolbarOpensTheLinksReplaysAndSwitchesSound() {
        val quiz = start(R.id.radioButton1, QuizActivity::class.java)
        val menu = checkToolbarLinks(quiz)
        // Cleared first so that the replay shows up as a new utterance.
        shadowOf(MenuActivity.tts).clearLastSpokenText()
        quiz.onOptionsItemSelected(menu.findItem(R.id.add_refresh))
        assertEquals(QuizActivity.currentSpoken, spoken())
        val volume = menu.findItem(R.id.add_volume)
        assertEquals(R.drawable.volume_up, iconOf(volume))
        quiz.onOptionsItemSelected(volume)
        assertFalse(QuizActivity.soundEnabled)
        assertEquals(R.drawable.volume_off, iconOf(volume))
        shadowOf(MenuActivity.tts).clearLastSpokenText()
        quiz.findViewById<View>(R.id.textViewQ).performClick()
        // With sound off, tapping the question speaks nothing.
        assertEquals(null, spoken())
        quiz.onOptionsItemSelected(volume)
        assertTrue(QuizActivity.soundEnabled)
        assertEquals(R.drawable.volume_up, iconOf(volume))
    }
}
