/*
 * Shows the results of the last quiz round as a styled, scrollable list of wrong and right answers
 * and, when sound is on, reads each entry aloud while highlighting it. buildReviewText builds the
 * styled text with SpanBuilder from parallel lists held in QuizActivity's companion (targets,
 * prompts and hints). startReviewPlayback runs a CountDownTimer whose tickCount picks the next
 * phrase to speak, and tickCount / 2 picks the row to highlight. onStart redraws the text and
 * restarts playback, and onStop cancels the timer and stops speech once activeCount falls to zero.
 * The continue button clears the shared lists, advances dayNumber and replaces this screen with
 * QuizActivity.
 */
package com.solnerix.wordmasterpro

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.ScrollingMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.util.Locale
import listeners.RightAnswerToggleListener
import listeners.WrongAnswerToggleListener

class ReviewActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Companion fields outlive any single instance of this screen, so the section filters,
     * playback position and day counter carry over when the activity is recreated in the same
     * process.
     */
    companion object {
        var showWrongAnswers = true // 기본값 : 왼쪽(오답)를 보여준다
        var showRightAnswers = false // 기본값: 오른쪽(정답)을 숨김

        /**
         * Counts spoken phrases, two per word, so tickCount / 2 is the row being read; -2 makes
         * that row index -1, which matches no row.
         */
        var tickCount = 0
        /**
         * Shown on the continue button and increased by one on each click, so the first review
         * offers day 2.
         */
        var dayNumber = 2
    }

    /**
     * Collects plain text in one buffer and style ranges in a separate list, then applies every
     * range in build(). The init block records a zero-length span at offset 0 that carries the
     * constructor styles.
     */
    class SpanBuilder(vararg styles: CharacterStyle) {
        val spans = ArrayList<Span>()
        val text = StringBuilder()
        /**
         * A Span must be added with start equal to the current text length before the same string
         * is appended. Example: with text "ab", adding "cd" at start 2 gives the range 2 to 4.
         */
        class Span(val start: Int, val text: String, vararg val styles: CharacterStyle)
        fun build(): SpannableStringBuilder {
            val builder = SpannableStringBuilder(this.text.toString())
            for (span in spans) {
                for (cs in span.styles)
                    // The range is start inclusive to start + length exclusive. Each call site
                    // creates fresh style objects, so no style instance is set on two ranges.
                    builder.setSpan(cs, span.start, (span.start + span.text.length), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            return builder

        }
        init {
            spans.add(Span(text.length, "", *styles))
            this.text.append("")
        }
        override fun toString(): String {
            return this.text.toString()
        }
    }

    // The running playback timer, cancelled before another starts and when the screen stops.
    private var playbackTimer: CountDownTimer? = null

    /**
     * Cancels any earlier timer and resets tickCount, so a restart always begins at the first row.
     * At 100 ms per tick, the 100000 ms timer allows at most 1000 ticks, and onFinish does
     * nothing, so playback simply stops if that limit is reached. Ticks spent waiting for speech
     * still use up this time.
     */
    fun startReviewPlayback() {
        playbackTimer?.cancel()
        tickCount = 0

        // 한국어가 아니면 단어와 해석을 읽는 순서를 바꾼다
        var speakOrder = 0
        // With Korean, even ticks speak the target and odd ticks speak the prompt; otherwise the
        // order is reversed. Example: on a non-Korean device, tick 0 gives 0 % 2 = 0, which is not
        // 1, so the prompt is spoken first.
        if (Locale.getDefault().language != "ko")
            speakOrder = 1

        val countDownTimer = object : CountDownTimer(100000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                val tv = findViewById<TextView>(R.id.textReview)
                if (QuizActivity.soundEnabled) {
                    // 아직 읽고 있으면 이번 틱은 건너뛴다
                    if (MenuActivity.ttsReady && MenuActivity.tts.isSpeaking)
                        return
                    // Redrawing before speaking keeps the highlighted row, tickCount / 2, in step
                    // with the phrase about to be read. Example: tick 3 highlights row 1.
                    tv.text = buildReviewText()

                    // 단어마다 두 번(단어, 해석) 읽으므로, 틱 수의 절반이 단어 위치다
                    var half = tickCount / 2

                    when {
                        showWrongAnswers && showRightAnswers -> {
                            // 이번에 출제된, 총 문제수의 2배가 되면, 리뷰를 종료한다
                            if (((QuizActivity.wrongTargets.size + QuizActivity.correctTargets.size) * 2) <= tickCount) {
                                cancel()
                            }
                            else if (half >= QuizActivity.wrongTargets.size) {

                                // 오답을 다 읽었으면 정답을 읽는다
                                half -= QuizActivity.wrongTargets.size
                                if (tickCount % 2 == speakOrder) {
                                    QuizActivity.speak(QuizActivity.correctTargets[half], false)
                                }
                                else {
                                    QuizActivity.speak(QuizActivity.correctPrompts[half], true)
                                }

                            }
                            else {
                                if (tickCount % 2 == speakOrder) {
                                    QuizActivity.speak(QuizActivity.wrongTargets[half], false)
                                }
                                else {
                                    QuizActivity.speak(QuizActivity.wrongPrompts[half], true)
                                }

                            }

                        }

                        showWrongAnswers -> {

                            // Only the wrong lists are read here, and the timer ends after two
                            // phrases per wrong answer.
                            if ((QuizActivity.wrongTargets.size * 2) <= tickCount) {
                                cancel()
                            }
                            else if (tickCount % 2 == speakOrder) {
                                QuizActivity.speak(QuizActivity.wrongTargets[half], false)

                            }
                            else {
                                QuizActivity.speak(QuizActivity.wrongPrompts[half], true)
                            }

                        }

                        showRightAnswers -> {
                            // With only right answers shown, half indexes the correct lists
                            // directly, with no offset for wrong answers.
                            if ((QuizActivity.correctTargets.size * 2) <= tickCount) {
                                cancel()
                            }
                            else if (tickCount % 2 == speakOrder) {
                                QuizActivity.speak(QuizActivity.correctTargets[half], false)

                            }
                            else {
                                QuizActivity.speak(QuizActivity.correctPrompts[half], true)
                            }

                        }

                    }
                    // Runs only when a phrase was handled, so ticks skipped while speech is still
                    // playing do not move the position forward.
                    ++tickCount
                }
                else {
                    // With sound off, tickCount / 2 is -1, so no row is drawn highlighted before
                    // the timer is cancelled.
                    tickCount = -2
                    tv.text = buildReviewText()
                    tv.scrollTo(0, 0)
                    // Once the timer is cancelled here, reading starts again only through
                    // startReviewPlayback, which the volume toggle and onStart both call.
                    cancel()
                }

            }
            override fun onFinish() {}
        }

        playbackTimer = countDownTimer
        countDownTimer.start()
    }

    /**
     * Returns empty styled text when both prompt lists are empty. Otherwise it adds the wrong
     * section, then the right section, in the same order that playback reads them. It uses one
     * index across each set of target, prompt and hint lists, so each set must have equal lengths.
     */
    fun buildReviewText() : SpannableStringBuilder {

        val main = SpanBuilder(ForegroundColorSpan(Color.BLUE))
        val kor = Locale.getDefault().language == "ko"

        if (QuizActivity.wrongPrompts.isEmpty() && QuizActivity.correctPrompts.isEmpty()) {
            return main.build()
        }

        if (showWrongAnswers) {
            // The header shows how many entries follow, for example " - header (3) -".
            val sidetitle1 = "\n - " + getString(R.string.wronganswer) + " (" + QuizActivity.wrongPrompts.size + ") -\n\n"
            main.spans.add(SpanBuilder.Span(main.text.length, sidetitle1, ForegroundColorSpan(Color.BLACK), RelativeSizeSpan(1f)))
            main.text.append(sidetitle1)
            for (i in 0 until QuizActivity.wrongPrompts.size) {
                var wordcolor: Int
                var hintColor: Int
                var textSize: Float
                // 지금 읽고 있는 단어를 강조한다
                if (i == tickCount / 2) {
                    wordcolor = Color.rgb(30, 130, 0)
                    hintColor = Color.rgb(60, 100, 0)
                    textSize = 1.3f
                }
                else {
                    textSize = 1.0f
                    hintColor = Color.BLACK
                    wordcolor = Color.BLACK
                }
                // The Korean layout puts the target above the prompt and leaves out the hint.
                // Other languages show the prompt, then the hint, then the target.
                if (kor) {
                    val word = QuizActivity.wrongTargets[i] + "\n" + QuizActivity.wrongPrompts[i]
                    main.spans.add(SpanBuilder.Span(main.text.length, word,
                            ForegroundColorSpan(wordcolor), RelativeSizeSpan(textSize)))
                    main.text.append(word)
                }
                else {
                    var word: String
                    // In mode 0 the hint starts on its own line; in other modes it follows the
                    // prompt on the same line after a space.
                    if (QuizActivity.mode == 0)
                        word = QuizActivity.wrongPrompts[i]  + "\n"
                    else {
                        word = QuizActivity.wrongPrompts[i] + " "
                    }
                    main.spans.add(SpanBuilder.Span(main.text.length, word,
                            ForegroundColorSpan(wordcolor), RelativeSizeSpan(textSize)))
                    main.text.append(word)
                    word = QuizActivity.wrongHints[i] + "\n"
                    main.spans.add(SpanBuilder.Span(main.text.length, word,
                            ForegroundColorSpan(hintColor), RelativeSizeSpan(1.0f)))
                    main.text.append(word)
                    word = QuizActivity.wrongTargets[i]
                    main.spans.add(SpanBuilder.Span(main.text.length, word,
                            ForegroundColorSpan(wordcolor), RelativeSizeSpan(textSize)))
                    main.text.append(word)
                }
                main.spans.add(SpanBuilder.Span(main.text.length, "\n\n",
                        ForegroundColorSpan(Color.BLACK), RelativeSizeSpan(1.0f)))
                main.text.append("\n\n")
            }
        }
        if (showRightAnswers) {
            val sidetitle2 = "\n - " + getString(R.string.rightanswer) + " (" + QuizActivity.correctPrompts.size + ") -\n\n"
            main.spans.add(SpanBuilder.Span(main.text.length, sidetitle2, ForegroundColorSpan(Color.BLACK), RelativeSizeSpan(1f)))
            main.text.append(sidetitle2)
            for (i in 0 until QuizActivity.correctPrompts.size) {
                var wordcolor: Int
                var hintColor: Int
                var textSize: Float
                // 정답 단어는 오답 단어 다음 순서로 읽는다
                if ((if (showWrongAnswers) QuizActivity.wrongPrompts.size else 0) + i == tickCount / 2) {
                    wordcolor = Color.rgb(30, 130, 0)
                    hintColor = Color.rgb(60, 100, 0)
                    textSize = 1.3f
                }
                else {
                    textSize = 1.0f
                    hintColor = Color.BLACK
                    wordcolor = Color.BLACK
                }
                if (kor) {
                    val word = QuizActivity.correctTargets[i] + "\n" + QuizActivity.correctPrompts[i]
                    main.spans.add(SpanBuilder.Span(main.text.length, word,
                            ForegroundColorSpan(wordcolor), RelativeSizeSpan(textSize)))
                    main.text.append(word)
                }
                else {
                    var word = QuizActivity.correctPrompts[i]
                    if (QuizActivity.mode == 0)
                        word = word + "\n"
                    else
                        word = word + " "

                    main.spans.add(SpanBuilder.Span(main.text.length, word,
                            ForegroundColorSpan(wordcolor), RelativeSizeSpan(textSize)))
                    main.text.append(word)
                    word = QuizActivity.correctHints[i] + "\n"

                    main.spans.add(SpanBuilder.Span(main.text.length, word,
                            ForegroundColorSpan(hintColor), RelativeSizeSpan(1.0f)))
                    main.text.append(word)

                    word = QuizActivity.correctTargets[i]
                    main.spans.add(SpanBuilder.Span(main.text.length, word,
                            ForegroundColorSpan(wordcolor), RelativeSizeSpan(textSize)))
                    main.text.append(word)
                }

                main.spans.add(SpanBuilder.Span(main.text.length, "\n\n",
                        ForegroundColorSpan(Color.BLACK), RelativeSizeSpan(1.0f)))
                main.text.append("\n\n")
            }
        }
        return main.build()

    }

    /**
     * Called from onStart. It resets the scroll position and silences any phrase still playing
     * before playback restarts from the first row.
     */
    fun refreshReviewText() {

        val tv = findViewById<TextView>(R.id.textReview)
        tv.text = buildReviewText()

        // 스크롤이 처음으로 가도록 맨 위로~
        tv.scrollTo(0, 0)

        QuizActivity.stopSpeaking()

        // 연속 실행을 위해서
        startReviewPlayback()
    }

    /**
     * Clears every shared result list, including usedIndexes, so the next quiz round starts with
     * no results.
     */
    override fun onClick(view: View) {
        // Reset review lists
        QuizActivity.wrongTargets.clear()
        QuizActivity.wrongPrompts.clear()
        QuizActivity.wrongHints.clear()
        QuizActivity.correctTargets.clear()
        QuizActivity.correctPrompts.clear()
        QuizActivity.correctHints.clear()
        QuizActivity.usedIndexes.clear()

        // clear old report
        val tv = findViewById<TextView>(R.id.textReview)
        tv.text = ""
        // Blanks the old report so it is not shown while this screen closes.
        tv.invalidate()

        // Continue next activity
        ++dayNumber

        // Create new intent
        val quizActivity = Intent(this, QuizActivity::class.java)

        finish()
        startActivity(quizActivity)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.toolbar, menu)

        val item = menu.findItem(R.id.add_volume)
        // The icon follows the shared soundEnabled flag, which other screens may also have
        // changed.
        item.setIcon(if (QuizActivity.soundEnabled) R.drawable.volume_up else R.drawable.volume_off)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        var intent: Intent
        //when : for-switch
        when (item.itemId) {
            R.id.add_menu2 -> {
                // Opens the store page for this app's own package name.
                val marketLinkPrefix = "https://play.google.com/store/apps/details?id="
                val appPackageName = applicationContext.packageName
                intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse(marketLinkPrefix + appPackageName))
                startActivity(intent)
                return true
            }
            R.id.add_menu3a -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.termofserviceurl)))
                startActivity(intent)
                return true
            }
            R.id.add_menu3b -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacypolicyurl)))
                startActivity(intent)
                return true
            }
            R.id.add_menu3c -> {
                OssLicensesMenuActivity.setActivityTitle(getString(R.string.licensestr))
                intent = Intent(this, OssLicensesMenuActivity::class.java)
                startActivity(intent)
                return true
            }
            R.id.add_refresh -> {
                // Restarts from the first row. The new timer skips its ticks while a phrase is
                // still being spoken, so reading resumes after that phrase ends.
                startReviewPlayback()
                return true
            }
            R.id.add_volume -> {

                // Turning sound on restarts playback from the first row. Turning it off stops
                // speech, and the running timer then sees the flag on its next tick, clears the
                // highlight and cancels itself.
                QuizActivity.soundEnabled = !QuizActivity.soundEnabled

                if (QuizActivity.soundEnabled) {
                    item.setIcon(R.drawable.volume_up)
                    startReviewPlayback()
                }
                else {
                    item.setIcon(R.drawable.volume_off)
                    QuizActivity.stopSpeaking()
                }

                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onStart() {

        // activeCount counts started screens that share the speech engine. onStop stops speech
        // only when this count drops to zero, so a screen that stops after another has started
        // does not cut off that screen's speech.
        ++QuizActivity.activeCount

        // 연속 실행을 위해서
        refreshReviewText()

        super.onStart()
    }

    override fun onStop() {

        // TTS stop
        if (--QuizActivity.activeCount <= 0)
            // The timer is always cancelled here, even when speech keeps going for another screen.
            QuizActivity.stopSpeaking()
        // onStart starts the reading again.
        playbackTimer?.cancel()


        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_review)

        // Attach listener
        val closeButton = findViewById<Button>(R.id.closeButton)

        // dayNumber is increased before the next round starts, so a later review screen offers the
        // following day.
        closeButton.text = "Continue to DAY " + dayNumber

        val buttonA = findViewById<CheckBox>(R.id.checkBox1)
        val buttonB = findViewById<CheckBox>(R.id.checkBox2)
        closeButton.setOnClickListener(this)

        // The checkboxes are set before their listeners are attached, so this initial setting does
        // not trigger the toggle handlers.
        buttonA.isChecked = showWrongAnswers
        buttonB.isChecked = showRightAnswers
        buttonA.setOnCheckedChangeListener(WrongAnswerToggleListener(this))
        buttonB.setOnCheckedChangeListener(RightAnswerToggleListener(this))

        val tv = findViewById<TextView>(R.id.textReview)
        // Lets the TextView scroll its own content, which the scrollTo(0, 0) calls elsewhere rely
        // on.
        tv.movementMethod = ScrollingMovementMethod()
    }

}
