/*
 * Runs a multiple-choice vocabulary quiz with five options per question, plus the paired review
 * lists that record which entries were answered right or wrong. onCreate parses a raw resource
 * into three parallel lists (targets, prompts, bracketed hints) held in the companion object, and
 * onStart calls nextQuestion, which picks an unused entry, alternates the question side and fills
 * the five option views. onClick scores a tap: a wrong tap greys the option and lets the user keep
 * trying, while a right tap starts a timer that waits for speech and then shows the next question
 * or, every fifth question, ReviewActivity. All quiz state lives in the companion, so it outlives
 * any single activity instance.
 */
package com.solnerix.wordmasterpro

import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.speech.tts.TextToSpeech
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.nio.charset.Charset
import java.util.Locale
import kotlin.random.Random

class QuizActivity : AppCompatActivity(), View.OnClickListener
{
    // Error sound for wrong taps; created in onCreate, played only while soundEnabled is on, and
    // released in onDestroy.
    private var beepPlayer: MediaPlayer? = null
    // The answer delay's timer while it runs; onStop cancels it and onStart takes its step.
    private var answerTimer: CountDownTimer? = null

    // Words are separated by '-' or line breaks; the list ends at the "solnerix" marker
    private fun readWordList(rawId: Int): ArrayList<String>
    {
        // Parsed in place from raw bytes. Multi-byte UTF-8 characters use only bytes with the high
        // bit set, so they can never equal '-', '\n' or '\r', and splitting byte by byte keeps
        // every word's encoding intact.
        val list = ArrayList<String>()
        val bytes = resources.openRawResource(rawId).readBytes()
        var cursor = 0
        var start = 0
        while (true)
        {
            // Advances cursor to the first separator after the word that starts at start.
            while (bytes[cursor].toInt().toChar() != '-' && bytes[cursor].toInt().toChar() != '\n' && bytes[cursor].toInt().toChar() != '\r') cursor++
            val w = bytes.copyOfRange(start, cursor).toString(Charset.forName("UTF-8"))
            // The check runs before add, so the marker itself never enters the list, and it is the
            // loop's only exit.
            if (w == "solnerix") break
            list.add(w)
            // Steps over the separator and then over any run of further separators, so "a--b" or a
            // blank line between words adds no empty entries.
            cursor++
            start = cursor
            while (bytes[start].toInt().toChar() == '-' || bytes[start].toInt().toChar() == '\n' || bytes[start].toInt().toChar() == '\r') start++
            cursor = start
        }
        return list
    }

    // Shows one question. It relies on the companion lists being filled by onCreate and on at
    // least one entry not yet in usedIndexes.
    fun nextQuestion()
    {
        // Clearing the timer makes a later onStart call nextQuestion again instead of replaying
        // the finished answer delay.
        answerTimer = null
        answerEnabled = true
        // Counted when the question is shown, so updateAccuracy's denominator includes the
        // question still on screen.
        answeredCount++
        wrongAnswered = false; option1Tapped = false; option2Tapped = false; option3Tapped = false; option4Tapped = false; option5Tapped = false
        // the texts shown use the side chosen before the flip, speech uses the new one
        val wasKoreanFirst = koreanFirst
        koreanFirst = !wasKoreanFirst

        //Do not allow duplicates until the quiz is finished
        val promptSize = promptWords.size
        // Rejection sampling: it draws until it gets an index not in usedIndexes. This slows down
        // as the list fills and never ends once every index is used.
        var unseen = false
        var current = 0
        while (!unseen) {
            current = Random.nextInt(promptSize)
            unseen = true
            for (i in usedIndexes.indices) if (usedIndexes[i] == current) unseen = false
        }
        usedIndexes.add(current)
        // Slot 0..4 where the correct option will appear; onClick compares the tapped slot with
        // it.
        correctIndex = Random.nextInt(5)

        currentTarget = targetWords[current]
        currentPrompt = promptWords[current]
        // With no hints loaded, currentHint keeps its previous value.
        if(hintWords.size > 0) currentHint = hintWords[current]
        val lang = Locale.getDefault().language
        val isKorean = lang == "ko"

        val textViewQ = findViewById<TextView>(R.id.textViewQ)
        textViewQ.text =
            if(mode == -1) {
                // In alphabet mode (-1) the prompt is always the spoken text, while the shown text
                // alternates between its hint and the prompt itself.
                currentSpoken = promptWords[current]
                if(wasKoreanFirst) hintWords[current] else promptWords[current]
            }
            else if(wasKoreanFirst) {currentSpoken = targetWords[current];targetWords[current]}
            else {
                currentSpoken = promptWords[current]
                // A non-Korean locale gets the prompt with its hint appended in smaller coloured
                // text.
                if(isKorean) promptWords[current] else buildStyledText(current)
            }
        // Speaks only while a quiz screen is started. In alphabet mode it stays silent on turns
        // where the hint is shown.
        if(activeCount > 0 && !(mode == -1 && koreanFirst)) speak(currentSpoken, koreanFirst)

        // five consecutive entries around the answer, wrapped around the list
        val hiddens = ArrayList<Int>()
        // Choosing first this way puts current at hiddens[correctIndex]. Example: size 10, current
        // 1, correctIndex 3 gives -2..2, which wraps to 8, 9, 0, 1, 2, so hiddens[3] = 1. The five
        // options are distinct only when the list has at least five entries.
        val first = current - correctIndex
        for(i in first..first+4) hiddens.add(if(i < 0) i+promptSize else if(i >= promptSize) i-promptSize else i)

        val textView1 = findViewById<TextView>(R.id.textView1)
        val textView2 = findViewById<TextView>(R.id.textView2)
        val textView3 = findViewById<TextView>(R.id.textView3)
        val textView4 = findViewById<TextView>(R.id.textView4)
        val textView5 = findViewById<TextView>(R.id.textView5)

        // Options are shown in the language opposite the question. After a target question they
        // show prompts; otherwise they show targets, or hints in alphabet mode.
        if(wasKoreanFirst) {
            when (mode) {
                -1 -> {
                    textView1.text = promptWords[hiddens[0]]
                    textView2.text = promptWords[hiddens[1]]
                    textView3.text = promptWords[hiddens[2]]
                    textView4.text = promptWords[hiddens[3]]
                    textView5.text = promptWords[hiddens[4]]
                }
                else -> {
                    if(isKorean) {
                        textView1.text = promptWords[hiddens[0]]
                        textView2.text = promptWords[hiddens[1]]
                        textView3.text = promptWords[hiddens[2]]
                        textView4.text = promptWords[hiddens[3]]
                        textView5.text = promptWords[hiddens[4]]
                    }
                    else {
                        textView1.text = buildStyledText(hiddens[0])
                        textView2.text = buildStyledText(hiddens[1])
                        textView3.text = buildStyledText(hiddens[2])
                        textView4.text = buildStyledText(hiddens[3])
                        textView5.text = buildStyledText(hiddens[4])
                    }
                }
            }
        } else when (mode) {
                -1 -> {
                    textView1.text = hintWords[hiddens[0]]
                    textView2.text = hintWords[hiddens[1]]
                    textView3.text = hintWords[hiddens[2]]
                    textView4.text = hintWords[hiddens[3]]
                    textView5.text = hintWords[hiddens[4]]
                }
                else -> {
                    textView1.text = targetWords[hiddens[0]]
                    textView2.text = targetWords[hiddens[1]]
                    textView3.text = targetWords[hiddens[2]]
                    textView4.text = targetWords[hiddens[3]]
                    textView5.text = targetWords[hiddens[4]]
                }
            }

        // These texts are what onClick speaks when the right option is tapped, so they follow the
        // spoken language rather than always matching the view text.
        val optionWords = if(!wasKoreanFirst && mode != -1) targetWords else promptWords
        option1Text = optionWords[hiddens[0]]
        option2Text = optionWords[hiddens[1]]
        option3Text = optionWords[hiddens[2]]
        option4Text = optionWords[hiddens[3]]
        option5Text = optionWords[hiddens[4]]

        // Resets the colour that onClick left on the previous question's tapped options, whether
        // grey for a wrong tap or the fading colour for a right one.
        val bg = Color.parseColor("#CCFF8A9E")
        textView1.setBackgroundColor(bg); textView2.setBackgroundColor(bg); textView3.setBackgroundColor(bg); textView4.setBackgroundColor(bg); textView5.setBackgroundColor(bg)
    }

    // Builds "prompt hint" with the prompt at full size and the hint at 0.7 size in the contextual
    // colour. Example: prompt "ab" and hint "[12]" give spans 0..2, 2..3 and 3..7.
    private fun buildStyledText(index: Int): SpannableStringBuilder {
        val b = SpanBuilder(ForegroundColorSpan(Color.BLACK))
        val prompt = promptWords[index]
        // Each segment records text.length before its append, so its start offset equals where its
        // text lands.
        b.segments.add(SpanBuilder.Segment(b.text.length, prompt, ForegroundColorSpan(Color.BLACK), RelativeSizeSpan(1f)))
        b.text.append(prompt)
        b.segments.add(SpanBuilder.Segment(b.text.length, " ", ForegroundColorSpan(Color.BLACK), RelativeSizeSpan(1f)))
        b.text.append(" ")

        val contextualColor = Color.rgb(255, 255, 0)
        val contextualSize = 0.7f

        val hint = hintWords[index]
        b.segments.add(SpanBuilder.Segment(b.text.length, hint, ForegroundColorSpan(contextualColor), RelativeSizeSpan(contextualSize)))
        // StringBuilder.append returns the same builder, so this holds the whole combined text.
        val contextualText = b.text.append(hint)
        val ssb = SpannableStringBuilder(contextualText.toString())
        for(segment in b.segments) {
            for (style in segment.styles) {
                // Applies every style of every segment over that segment's range. The zero-length
                // segment from SpanBuilder's init covers 0..0.
                ssb.setSpan(style, segment.start, segment.start + segment.text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        return ssb
    }

    // Shows "..." until five questions have been shown. Example: 4 correct out of 6 shown gives
    // "66.7%".
    private fun updateAccuracy(){findViewById<TextView>(R.id.textViewS).text = if(answeredCount < 5) "..." else "%.1f%%".format(correctCount * 100f/answeredCount)}

    // Taps are handled only while answerEnabled is true, which is turned off during the delay
    // after a right answer.
    override fun onClick(view: View)
    {
        if(!answerEnabled) return
        val textViewQ = findViewById<TextView>(R.id.textViewQ)
        val textView1 = findViewById<TextView>(R.id.textView1)
        val textView2 = findViewById<TextView>(R.id.textView2)
        val textView3 = findViewById<TextView>(R.id.textView3)
        val textView4 = findViewById<TextView>(R.id.textView4)
        val textView5 = findViewById<TextView>(R.id.textView5)

        var pressedIndex = 0
        when
        {
            // Tapping the question replays its speech under the same conditions nextQuestion uses,
            // without scoring.
            view.id == textViewQ.id -> {if(activeCount > 0  && !(mode == -1 && koreanFirst)) speak(currentSpoken, koreanFirst); return}
            view.id == textView1.id ->
            {
                pressedIndex = 0
                // Each option counts once per question; repeat taps on it are ignored. The flags
                // are cleared in nextQuestion.
                if(option1Tapped) return else option1Tapped = true
            }
            view.id == textView2.id ->
            {
                pressedIndex = 1
                if(option2Tapped) return else option2Tapped = true
            }
            view.id == textView3.id ->
            {
                pressedIndex = 2
                if(option3Tapped) return else option3Tapped = true
            }
            view.id == textView4.id ->
            {
                pressedIndex = 3
                if(option4Tapped) return else option4Tapped = true
            }
            view.id == textView5.id ->
            {
                pressedIndex = 4
                if(option5Tapped) return else option5Tapped = true
            }
        }

        if(pressedIndex == correctIndex)
        {
            // The entry is scored and listed as correct only if no wrong option was tapped first
            // on this question.
            if(!wrongAnswered)
            {
                correctCount++
                updateAccuracy()
                correctTargets.add(currentTarget)
                correctPrompts.add(currentPrompt)
                correctHints.add(currentHint)
            }

            // The chosen option is spoken in the language opposite the question's speech.
            if(pressedIndex == 0) speak(option1Text, !koreanFirst); if(pressedIndex == 1) speak(option2Text, !koreanFirst); if(pressedIndex == 2) speak(option3Text, !koreanFirst); if(pressedIndex == 3) speak(option4Text, !koreanFirst); if(pressedIndex == 4) speak(option5Text, !koreanFirst)


            // One of five praise strings: draws 1 to 4 map to right2..right5, and 0 falls to
            // right1.
            val correctText = when(Random.nextInt(5))
            {
                1 -> getString(R.string.right2)
                2 -> getString(R.string.right3)
                3 -> getString(R.string.right4)
                4 -> getString(R.string.right5)
                else -> getString(R.string.right1)
            }
            Toast.makeText(this, correctText, Toast.LENGTH_SHORT).apply{setGravity(Gravity.CENTER, 0, 0);setMargin(0f, -.15f);show()}
            answerEnabled = false
            // Stays 0 until speech is found finished; the local AnswerTimer class captures and
            // updates it.
            var startTime = 0L

            // Runs for up to 10 s, ticking every 20 ms. It can end the delay earlier from onTick.
            class AnswerTimer : CountDownTimer(10000, 20)
            {
                override fun onTick(timeLeft: Long)
                {
                    val t = timeLeft.toFloat()
                    // Example: at timeLeft 10000, s = 1 and k = 1; at 9000, s = 0. Below 9000, s
                    // is clamped to 0, so the colour fade lasts only the first second.
                    var s = (t - 8_000f) / 2_000f * 2f - 1f
                    if(s < 0f) s = 0f
                    // smoothstep from the highlight colour towards grey
                    val k = 3 * s * s - 2 * s * s * s

                    val bg: Int = Color.argb(0xCA,
                        (255 * k + 230 * (1 - k)).toInt(),
                        (138 * k + 230 * (1 - k)).toInt(),
                        (158 * k + 230 * (1 - k)).toInt()
                    )

                    when(pressedIndex) {
                        0 -> textView1.setBackgroundColor(bg)
                        1 -> textView2.setBackgroundColor(bg)
                        2 -> textView3.setBackgroundColor(bg)
                        3 -> textView4.setBackgroundColor(bg)
                        4 -> textView5.setBackgroundColor(bg)
                    }
                    textView1.invalidate();textView2.invalidate();textView3.invalidate();textView4.invalidate();textView5.invalidate()
                    // start the delay once the spoken answer has finished
                    if(startTime == 0L)
                    {
                        // The time is taken at the first tick where speech is no longer running,
                        // or right away if text-to-speech is not ready.
                        if(!MenuActivity.ttsReady || !MenuActivity.tts.isSpeaking) startTime = timeLeft
                    }

                    // Advances at least 2 s into the delay and more than 1 s after speech ended.
                    // Example: speech ends at 9500 → startTime = 9500, and the step fires on the
                    // first tick below 8000. While startTime is 0 the difference is negative, so
                    // nothing fires before speech ends.
                    if(t < 8000 && startTime - timeLeft > 1000)
                    {
                        // Every fifth question leads to the review screen. finish() runs inside
                        // apply as the intent is built, then ReviewActivity starts.
                        if(answeredCount % 5 == 0 && answeredCount != 0) startActivity(Intent(this@QuizActivity, ReviewActivity::class.java).apply{finish()})
                        else nextQuestion()
                        // Cancelling prevents onFinish from repeating the step.
                        this.cancel()
                    }
                }

                override fun onFinish()
                {
                    // Reached only if onTick never fired the step, or when onStart calls this
                    // method directly.
                    if(answeredCount % 5 == 0 && answeredCount != 0) startActivity(Intent(this@QuizActivity, ReviewActivity::class.java).apply{finish()})
                    else nextQuestion()
                }
            }

            // start() returns the timer, so onStop can cancel it and onStart can run its step.
            answerTimer = AnswerTimer().start()
        }
        else
        {
            // The beep follows the sound toggle. Speech is checked separately inside speak.
            if(soundEnabled) beepPlayer?.start()

            val incorrectText = getString(R.string.wrong1)
            Toast.makeText(this, incorrectText, Toast.LENGTH_SHORT).apply{setGravity(Gravity.CENTER, 0, 0);setMargin(0f, -.15f);show()}
            // Refreshes the display with correctCount unchanged; only later questions lower the
            // ratio.
            updateAccuracy()
            // Only the first wrong tap on a question lists the entry.
            if(!wrongAnswered)
            {
                wrongPrompts.add(currentPrompt)
                wrongTargets.add(currentTarget)
                wrongHints.add(currentHint)
            }
            wrongAnswered = true
            val bg = Color.parseColor("#CC606060")
            when(pressedIndex) {
                // pressedIndex is always 0..4 here, so the null branch is never taken.
                0 -> textView1; 1 -> textView2; 2 -> textView3; 3 -> textView4; 4 -> textView5; else -> null
            }?.setBackgroundColor(bg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)
        // MediaPlayer.create returns the player already prepared, or null, which the safe calls
        // handle.
        beepPlayer = MediaPlayer.create(this, R.raw.beep)
        beepPlayer?.setOnPreparedListener(tts.PreparedListener())
        // The syllable tables load once per process. koreanWords[j] pairs with englishWords[j] by
        // index for the hint builder.
        if(koreanWords.isEmpty()) {koreanWords = readWordList(R.raw.words_kor); englishWords = readWordList(R.raw.words_eng)}

        // Entries are loaded only when the list is empty, so the mode in effect at first load
        // stays in use while the lists are filled.
        if(targetWords.isEmpty()) {
            val lang = Locale.getDefault().language
            // Modes without a listed case load the same file as mode 5.
            val resId = when(mode) {
                0 -> R.raw.speaking
                1 -> R.raw.beginner
                2-> R.raw.intermediate1
                3 -> R.raw.intermediate2
                4 -> R.raw.advanced1
                5 -> R.raw.advanced2
                -1 -> R.raw.alphabet
                else -> R.raw.advanced2
            }

            // each entry is "word;meaning" followed by a line break, ending at the "solnerix" marker
            val bytes = resources.openRawResource(resId).readBytes()
            var cursor = 0
            while(true) {
                // Leaves end one past the ';', so end-1 is the separator. A target is always at
                // least one byte long.
                var end = cursor + 1; while(true) if (bytes[end++].toInt().toChar() == ';') break
                val target = bytes.copyOfRange(cursor, end-1).toString(Charset.forName("UTF-8"))
                if(target == "solnerix") break
                targetWords.add(target)
                cursor = end
                // Pre-increments first, leaving cursor on the line break that ends the entry.
                while(bytes[++cursor].toInt().toChar() != '\n' && bytes[cursor].toInt().toChar() != '\r') Unit
                var promptBytes = bytes.copyOfRange(end, cursor)
                // For a non-Korean locale in the level modes, only the text before the first comma
                // is kept. Example: "a, b" becomes "a".
                if(lang != "ko" && mode > 0) for(i in 0 until promptBytes.size) if(promptBytes[i].toInt().toChar() == ',') {promptBytes = bytes.copyOfRange(end, i+end);break}
                val defaultLeftSymbol = '['.toString()
                val defaultRightSymbol = ']'.toString()
                val prompt = promptBytes.toString(Charset.forName("UTF-8"))
                // digits and known syllables are collected in brackets, e.g. "[12-ga]"
                val hint = prompt.run {
                    var dynamicText:String = ""
                    var changeFlag = false
                    for(c in this) {
                        // Digits go into the hint in order with no separator. Example: "2.5" gives
                        // "[25]" because the dot is skipped.
                        if (c in '0'..'9') {
                            if (dynamicText.isEmpty()) dynamicText += defaultLeftSymbol
                            dynamicText += c
                            changeFlag = true
                            continue
                        }
                        if (c == ' ' || c == '.' || c == ',') continue
                        // Each other character is looked up in the syllable table. Matches are
                        // joined with '-', and characters that do not match are dropped.
                        for(j in 0 until koreanWords.size) if(c.toString() == koreanWords[j]) {dynamicText += (if(dynamicText.isEmpty()) defaultLeftSymbol else "-")+englishWords[j];changeFlag = true;break}
                    }
                    // With nothing collected, the hint stays an empty string with no brackets.
                    if(changeFlag) dynamicText += defaultRightSymbol
                    dynamicText
                }
                hintWords.add(hint)
                // Skips the second byte of a "\r\n" pair, then the next increment moves to the
                // start of the next entry.
                if(bytes[cursor+1].toInt().toChar() == '\n' || bytes[cursor+1].toInt().toChar() == '\r') cursor++
                cursor++
                promptWords.add(prompt)
            }
        }

        // Shows the accuracy carried over in the companion before any new answer.
        updateAccuracy()

        val textView1 = findViewById<TextView>(R.id.textView1)
        val textView2 = findViewById<TextView>(R.id.textView2)
        val textView3 = findViewById<TextView>(R.id.textView3)
        val textView4 = findViewById<TextView>(R.id.textView4)
        val textView5 = findViewById<TextView>(R.id.textView5)
        val textViewQ = findViewById<TextView>(R.id.textViewQ)

        // This activity handles all six views. The question view is included so that tapping it
        // replays speech.
        textView1.setOnClickListener(this)
        textView2.setOnClickListener(this)
        textView3.setOnClickListener(this)
        textView4.setOnClickListener(this)
        textView5.setOnClickListener(this)
        textViewQ.setOnClickListener(this)
    }

    // The items open the store page for this package, the terms and privacy pages from string
    // resources, the license list, a speech replay, and the sound toggle.
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.add_menu2 -> {
            val marketLink = "https://play.google.com/store/apps/details?id=" + applicationContext.packageName
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketLink))); true
        }
        R.id.add_menu3a -> {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.termofserviceurl)))); true
        }
        R.id.add_menu3b -> {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacypolicyurl)))); true
        }
        R.id.add_menu3c -> {
            OssLicensesMenuActivity.setActivityTitle(getString(R.string.licensestr))
            startActivity(Intent(this, OssLicensesMenuActivity::class.java)); true
        }
        R.id.add_refresh -> {
            if(activeCount > 0 && !(mode == -1 && koreanFirst)) speak(currentSpoken, koreanFirst)
            true
        }
        R.id.add_volume -> {
            // soundEnabled lives in the companion, so the setting carries over to later instances.
            // Muting stops any speech at once.
            soundEnabled = !soundEnabled
            if (soundEnabled) {
                item.setIcon(R.drawable.volume_up)
            } else {
                item.setIcon(R.drawable.volume_off)
                stopSpeaking()
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        // The volume icon is set from the current soundEnabled, which may have been changed on an
        // earlier screen.
        menuInflater.inflate(R.menu.toolbar, menu)
        val item = menu.findItem(R.id.add_volume)
        item.setIcon(
            if(soundEnabled) R.drawable.volume_up
            else R.drawable.volume_off
        )
        return true
    }

    // activeCount is shared by all instances. Each start shows a fresh question, so returning to
    // the screen skips the one left unanswered; a start during the answer delay takes its step.
    override fun onStart()
    {
        // Incremented before nextQuestion so that its speak check sees this screen as started.
        activeCount += 1
        // onFinish returns Unit, so nextQuestion runs only when answerTimer is null. A timer
        // stopped in onStop is still held here, and its step runs.
        answerTimer?.onFinish() ?: nextQuestion()
        super.onStart()
    }
    override fun onStop()
    {
        // Stops ticks while the screen is hidden but keeps the reference for onStart.
        answerTimer?.cancel()
        activeCount -= 1
        // Speech is stopped only when no quiz instance remains started.
        if(activeCount <= 0) stopSpeaking()
        super.onStop()
    }
    override fun onDestroy()
    {
        // Releases the player created in onCreate.
        beepPlayer?.release()
        super.onDestroy()
    }

    // Collects text plus styled segments. A caller adds each segment at text.length and then
    // appends the same text, as buildStyledText does.
    class SpanBuilder(vararg initialStyles: CharacterStyle)
    {
        val text = StringBuilder()
        val segments = ArrayList<Segment>()

        class Segment(
            val start: Int,
            val text: String,
            vararg val styles: CharacterStyle
        )

        init
        {
            // The initial styles attach to an empty segment at offset 0.
            segments.add(Segment(text.length, "", *initialStyles))
            text.append("")
        }

        override fun toString(): String = text.toString()
    }

    // Holds quiz state for the whole process, shared by every QuizActivity instance and kept
    // across activity recreation.
    companion object
    {
        // Number of started quiz screens; speech and replay need it to be above zero.
        var activeCount: Int = 0
        var answeredCount: Int = 0
        // Slot 0..4 of the correct option for the current question.
        var correctIndex: Int = 0
        var correctCount: Int = 0
        // Set by the first wrong tap and cleared for each new question. It blocks scoring and
        // repeat listing.
        var wrongAnswered: Boolean = false
        var option1Tapped: Boolean = false
        var option2Tapped: Boolean = false
        var option3Tapped: Boolean = false
        var option4Tapped: Boolean = false
        var option5Tapped: Boolean = false
        // -1 selects the alphabet list and slow Korean speech; 0 to 5 select the level lists.
        var mode: Int = 0
        // Three parallel lists in which index i of each describes the same entry; nextQuestion and
        // buildStyledText rely on this alignment.
        val targetWords = ArrayList<String>()
        val promptWords = ArrayList<String>()
        val hintWords = ArrayList<String>()
        var koreanWords = ArrayList<String>()
        var englishWords = ArrayList<String>()
        // Each result is recorded in three parallel lists (target, prompt, hint), one entry per
        // question in the order answered.
        val correctTargets = ArrayList<String>(); val correctPrompts = ArrayList<String>(); val correctHints = ArrayList<String>()
        val wrongTargets = ArrayList<String>(); val wrongPrompts = ArrayList<String>(); val wrongHints = ArrayList<String>()
        var soundEnabled: Boolean = true
        // Flipped by each nextQuestion. Shown texts use the value from before the flip, and speech
        // uses the new one.
        var koreanFirst: Boolean = true
        var answerEnabled: Boolean = true
        var currentPrompt = ""
        var currentTarget = ""
        var currentHint = ""
        var option1Text = ""; var option2Text = ""; var option3Text = ""; var option4Text = ""; var option5Text = ""
        // Entries already asked; nextQuestion never picks one of these again.
        val usedIndexes = ArrayList<Int>()
        // Text that a tap on the question, or the refresh menu item, replays.
        var currentSpoken = ""

        // Any current speech is stopped before the sound check, so a muted call still silences.
        // QUEUE_ADD after a stop leaves this utterance as the only one queued.
        fun speak(text: String, korean: Boolean)
        {
            if(!MenuActivity.ttsReady) return
            stopSpeaking()
            if(!soundEnabled) return
            // Alphabet mode always uses Korean at a much slower rate, whatever the korean argument
            // says.
            if(mode == -1) {
                MenuActivity.tts.setLanguage(Locale.KOREAN)
                MenuActivity.tts.setPitch(1.0f)
                MenuActivity.tts.setSpeechRate(0.2f)
            } else {
                MenuActivity.tts.setLanguage(if(korean) Locale.KOREAN else Locale.US)
                MenuActivity.tts.setPitch(1.0f)
                MenuActivity.tts.setSpeechRate(0.95f)
            }
            MenuActivity.tts.speak(text, TextToSpeech.QUEUE_ADD, null, "0")
        }

        fun stopSpeaking()
        {
            // Stops only when text-to-speech is ready and actually speaking.
            if(MenuActivity.ttsReady && MenuActivity.tts.isSpeaking) MenuActivity.tts.stop()
        }
    }
}
