/*
 * Shows a chart image of Korean letters inside a horizontal and a vertical scroll view and turns
 * touches on it into panning and taps. onCreate sizes the image so its width equals the screen
 * height. onTouch then drives both scroll views by hand from the finger's movement. A gesture that
 * ends quickly is mapped through the scroll offsets to one cell of an 11 × 15 grid. That cell's
 * letter and romanization appear in a styled toast near it, and its letter is passed to
 * QuizActivity.speak. Gesture state lives in mutable fields shared across touch events.
 */
package com.solnerix.wordmasterpro

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class LessonActivity : AppCompatActivity(), View.OnTouchListener {

    lateinit var horizontalScroll : HorizontalScrollView
    lateinit var verticalScroll : ScrollView
    /**
     * startX and startY hold the position of the previous touch event; the difference from the
     * current one gives the scroll delta.
     */
    @JvmField var startX = 0f
    @JvmField var startY = 0f
    @JvmField var lastX = 0f
    @JvmField var lastY = 0f
    /**
     * Becomes true on the first ACTION_MOVE of a gesture and false on ACTION_UP; moves scroll only
     * while it is true.
     */
    @JvmField var isDragging = false
    /**
     * Time of the first ACTION_MOVE, not of ACTION_DOWN, which is never handled; the tap test
     * measures from here.
     */
    @JvmField var touchDownTime: Long = 0
    @JvmField var imageScale = 1f
    lateinit var koreanAlphabetImage: ImageView

    /**
     * The lint warning is suppressed because onTouch consumes events without calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lesson_activity)

        koreanAlphabetImage = this.findViewById<ImageView>(R.id.imageKoreanAlphabet)
        horizontalScroll = this.findViewById<HorizontalScrollView>(R.id.scrollHorizontal)
        verticalScroll = this.findViewById<ScrollView>(R.id.scrollVertical)

        // Both scroll views feed the same listener, and all panning comes from the scrollBy calls
        // in onTouch.
        horizontalScroll.setOnTouchListener(this)
        verticalScroll.setOnTouchListener(this)
        // Scale the alphabet chart so that its width equals the screen height
        val d = ContextCompat
            .getDrawable(this.getApplication(), R.drawable.korean_alphabet) as BitmapDrawable
        // The cast above requires the resource to decode to a BitmapDrawable; any other drawable
        // type throws ClassCastException.
        val bitmapWidth = d.bitmap.width.toFloat()
        // For example, a 2400 px tall screen and a 1200 px wide bitmap give a scale of 2.
        imageScale = resources.displayMetrics.heightPixels / bitmapWidth
        // The cast assumes the image's parent gives it FrameLayout.LayoutParams, as ScrollView and
        // HorizontalScrollView do.
        val layoutParams = koreanAlphabetImage.getLayoutParams() as FrameLayout.LayoutParams
        val drawable: Drawable =
            ContextCompat.getDrawable(this.getApplication(), R.drawable.korean_alphabet)!!
        val imageWidth = (drawable as BitmapDrawable).getBitmap().getWidth()*1f
        val imageHeight = drawable.getBitmap().getHeight()*1f
        // The width becomes the screen height, and the height keeps the bitmap's aspect ratio. A
        // 1200 × 1800 bitmap at scale 2 is laid out at 2400 × 3600, each value truncated to Int.
        layoutParams.width = (imageWidth * imageScale).toInt()
        layoutParams.height = (imageHeight * imageScale).toInt()
        koreanAlphabetImage.setLayoutParams(layoutParams)
    }

    /**
     * Each event is compared with the previous one. Moves after the first pan both scroll views.
     * ACTION_UP ends the drag or, if quick enough, reports the tapped cell. Every event then
     * becomes the baseline for the next one.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        lastX = event.x
        lastY = event.y
        // These Int locals shadow the fields and feed only the tap mapping; the deltas below read
        // the Float fields through this.
        val lastX = event.x.toInt()
        val lastY = event.y.toInt()
        val actionMask = event.action
        // The delta is previous minus current. Moving the finger left by 20 px gives dx 20, which
        // scrolls the view 20 px further right, so the content moves left with the finger.
        val dx = (startX - this.lastX).toInt()
        val dy = (startY - this.lastY).toInt()
        // Only ACTION_MOVE and ACTION_UP are matched; ACTION_DOWN and any other action just record
        // their position at the end.
        if (actionMask == MotionEvent.ACTION_MOVE) {
            if (isDragging) {
                verticalScroll.scrollBy(0, dy)
                horizontalScroll.scrollBy(dx, 0)
            } else {
                // The first move of a gesture only starts the drag and stamps the time. Its delta
                // is dropped, so scrolling begins with the second move.
                isDragging = true
                touchDownTime = System.currentTimeMillis()
            }
        } else if ( actionMask == MotionEvent.ACTION_UP) {
            // A drag released within 100 ms counts as a tap on a chart cell
            if (isDragging && System.currentTimeMillis() - touchDownTime < 100) {
                // A touch released with no ACTION_MOVE in between never sets isDragging, so it
                // never reaches this branch and shows nothing.
                val scrollX = horizontalScroll.scrollX
                val scrollY = verticalScroll.scrollY
                // Scales the pixel constants below with the screen height. At 1480 px the factor
                // is 0.5, which makes a cell 133.5 × 83.5 px.
                val imageScaleFactor = resources.displayMetrics.heightPixels / 2960f
                val width = (267f * imageScaleFactor)
                val height = (167f * imageScaleFactor)

                // Gives the whole cells scrolled off to the left, and in leftColumnDif how much of
                // the first visible cell is cut off.
                val startingColumn = (scrollX/width).toInt()
                val leftColumnDif = scrollX - startingColumn * width

                // The same split for rows: scrollY 400 with cell height 167 gives startingRow 2
                // and topRowDif 66.
                val startingRow = (scrollY/height).toInt()
                val topRowDif = scrollY - startingRow * height

                // The tap position is shifted by these scaled amounts before it is divided into
                // cells: 150 is added vertically and 50 subtracted horizontally.
                val topOffset = imageScaleFactor * 150f
                val leftOffset = imageScaleFactor * 50f

                // Toast positioning:
                val topVal = (((lastY + topOffset + topRowDif) / height).toInt() * height) - topRowDif - (height * 0.05f)
                // topVal and leftVal snap the tap to its cell's top-left edge in view coordinates.
                // They then move up by 5% of a cell height and left by 20% of a cell width. At
                // factor 1, scrollX 600 and tap x 300: (300 − 50 + 66) / 267 truncates to 1, and
                // 267 − 66 − 53.4 gives leftVal 147.6.
                val leftVal = (((lastX - leftOffset + leftColumnDif) / width).toInt() * width) - leftColumnDif - (width * 0.2f)

                // At factor 1, scrollX 600 gives startingColumn 2 and leftColumnDif 66. A tap at x
                // 300 gives (300 − 50 + 66) / 267 = 1, so col is 3.
                var col = ((lastX - leftOffset + leftColumnDif) / width).toInt() + startingColumn
                // scrollY 400 gives startingRow 2 and topRowDif 66. A tap at y 200 gives
                // (200 + 150 + 66) / 167 = 2, so row is 2 + 2 − 1 = 3.
                var row = ((lastY + topOffset + topRowDif) / height).toInt() + startingRow - 1

                // The chart is 11 columns by 15 rows, so each table needs 165 entries, laid out
                // row by row.
                val colMax = 11
                val rowMax = 15

                // Clamping keeps the index within 0..164, so a tap past the chart's edge reports
                // the nearest edge cell. toInt truncates toward zero, so a small negative quotient
                // already becomes 0 before this step.
                if(col < 0) {
                    col = 0
                } else if (col >= colMax) {
                    col = colMax - 1
                }
                if(row < 0) {
                    row  = 0
                } else if(row >= rowMax) {
                    row = rowMax - 1
                }

                // Row-major index: row 3 and col 3 from the examples above give 3 × 11 + 3 = 36,
                // which is "더" with "deo".
                val correspondingTableIdx = row * colMax + col

                // Row 0 is a blank cell followed by ten vowels. Each later row is a consonant
                // followed by its syllables with those vowels, in the same order, for 165 entries
                // in all.
                val initials = arrayOf(
                    " ", "ㅏ",
                    "ㅑ",
                    "ㅓ",
                    "ㅕ",
                    "ㅗ",
                    "ㅛ",
                    "ㅜ",
                    "ㅠ",
                    "ㅡ",
                    "ㅣ",
                    "ㄱ",
                    "가",
                    "갸",
                    "거",
                    "겨",
                    "고",
                    "교",
                    "구",
                    "규",
                    "그",
                    "기",
                    "ㄴ",
                    "나",
                    "냐",
                    "너",
                    "녀",
                    "노",
                    "뇨",
                    "누",
                    "뉴",
                    "느",
                    "니",
                    "ㄷ",
                    "다",
                    "댜",
                    "더",
                    "뎌",
                    "도",
                    "됴",
                    "두",
                    "듀",
                    "드",
                    "디",
                    "ㄹ",
                    "라",
                    "랴",
                    "러",
                    "려",
                    "로",
                    "료",
                    "루",
                    "류",
                    "르",
                    "리",
                    "ㅁ",
                    "마",
                    "먀",
                    "머",
                    "며",
                    "모",
                    "묘",
                    "무",
                    "뮤",
                    "므",
                    "미",
                    "ㅂ",
                    "바",
                    "뱌",
                    "버",
                    "벼",
                    "보",
                    "뵤",
                    "부",
                    "뷰",
                    "브",
                    "비",
                    "ㅅ",
                    "사",
                    "샤",
                    "서",
                    "셔",
                    "소",
                    "쇼",
                    "수",
                    "슈",
                    "스",
                    "시",
                    "ㅇ",
                    "아",
                    "야",
                    "어",
                    "여",
                    "오",
                    "요",
                    "우",
                    "유",
                    "으",
                    "이",
                    "ㅈ",
                    "자",
                    "쟈",
                    "저",
                    "져",
                    "조",
                    "죠",
                    "주",
                    "쥬",
                    "즈",
                    "지",
                    "ㅊ",
                    "차",
                    "챠",
                    "처",
                    "쳐",
                    "초",
                    "쵸",
                    "추",
                    "츄",
                    "츠",
                    "치",
                    "ㅋ",
                    "카",
                    "캬",
                    "커",
                    "켜",
                    "코",
                    "쿄",
                    "쿠",
                    "큐",
                    "크",
                    "키",
                    "ㅌ",
                    "타",
                    "탸",
                    "터",
                    "텨",
                    "토",
                    "툐",
                    "투",
                    "튜",
                    "트",
                    "티",
                    "ㅍ",
                    "파",
                    "퍄",
                    "퍼",
                    "펴",
                    "포",
                    "표",
                    "푸",
                    "퓨",
                    "프",
                    "피",
                    "ㅎ",
                    "하",
                    "햐",
                    "허",
                    "혀",
                    "호",
                    "효",
                    "후",
                    "휴",
                    "흐",
                    "히"
                )
                // Parallel to initials, index for index. The ㅇ row has a blank where its consonant
                // would be, and its syllables romanize as the bare vowels.
                val romanizations = arrayOf(
                    " ", "a",
                    "ya",
                    "eo",
                    "yeo",
                    "o",
                    "yo",
                    "u",
                    "yu",
                    "eu",
                    "i",
                    "g",
                    "ga",
                    "gya",
                    "geo",
                    "gyeo",
                    "go",
                    "gyo",
                    "gu",
                    "gyu",
                    "geu",
                    "gi",
                    "n",
                    "na",
                    "nya",
                    "neo",
                    "nyeo",
                    "no",
                    "nyo",
                    "nu",
                    "nyu",
                    "neu",
                    "ni",
                    "d",
                    "da",
                    "dya",
                    "deo",
                    "dyeo",
                    "do",
                    "dyo",
                    "du",
                    "dyu",
                    "deu",
                    "di",
                    "l",
                    "la",
                    "lya",
                    "leo",
                    "lyeo",
                    "lo",
                    "lyo",
                    "lu",
                    "lyu",
                    "leu",
                    "li",
                    "m",
                    "ma",
                    "mya",
                    "meo",
                    "myeo",
                    "mo",
                    "myo",
                    "mu",
                    "myu",
                    "meu",
                    "mi",
                    "b",
                    "ba",
                    "bya",
                    "beo",
                    "byeo",
                    "bo",
                    "byo",
                    "bu",
                    "byu",
                    "beu",
                    "bi",
                    "s",
                    "sa",
                    "sya",
                    "seo",
                    "syeo",
                    "so",
                    "syo",
                    "su",
                    "syu",
                    "seu",
                    "si",
                    " ",
                    "a",
                    "ya",
                    "eo",
                    "yeo",
                    "o",
                    "yo",
                    "u",
                    "yu",
                    "eu",
                    "i",
                    "j",
                    "ja",
                    "jya",
                    "jeo",
                    "jyeo",
                    "jo",
                    "jyo",
                    "ju",
                    "jyu",
                    "jeu",
                    "ji",
                    "ch",
                    "cha",
                    "chya",
                    "cheo",
                    "chyeo",
                    "cho",
                    "chyo",
                    "chu",
                    "chyu",
                    "cheu",
                    "chi",
                    "k",
                    "ka",
                    "kya",
                    "keo",
                    "kyeo",
                    "ko",
                    "kyo",
                    "ku",
                    "kyu",
                    "keu",
                    "ki",
                    "t",
                    "ta",
                    "tya",
                    "teo",
                    "tyeo",
                    "to",
                    "tyo",
                    "tu",
                    "tyu",
                    "teu",
                    "ti",
                    "p",
                    "pa",
                    "pya",
                    "peo",
                    "pyeo",
                    "po",
                    "pyo",
                    "pu",
                    "pyu",
                    "peu",
                    "pi",
                    "h",
                    "ha",
                    "hya",
                    "heo",
                    "hyeo",
                    "ho",
                    "hyo",
                    "hu",
                    "hyu",
                    "heu",
                    "hi"
                )

                val initial = initials[correspondingTableIdx]
                val romanization = romanizations[correspondingTableIdx]
                // Index 0 is the blank top-left cell, which shows and speaks nothing.
                if (correspondingTableIdx != 0) {
                    // The newline puts the romanization on a second line of the toast, and the
                    // spaces pad both parts inside their gray backgrounds.
                    val letterText = " " + initial + " \n"
                    val romanText = " (" + romanization + ")" + " "
                    // style goes on an empty first segment, so its span covers zero characters.
                    // The letter is drawn at three times and the romanization at 1.5 times normal
                    // size, both on light gray.
                    val style = arrayOf<CharacterStyle>(ForegroundColorSpan(Color.BLACK))
                    val letterStyle = arrayOf<CharacterStyle>(
                        ForegroundColorSpan(Color.BLACK), BackgroundColorSpan(
                            Color.LTGRAY
                        ), RelativeSizeSpan(3F)
                    )
                    val romanStyle = arrayOf<CharacterStyle>(
                        ForegroundColorSpan(Color.YELLOW), BackgroundColorSpan(
                            Color.LTGRAY
                        ), RelativeSizeSpan(1.5F)
                    )
                    val spans = ArrayList<QuizActivity.SpanBuilder.Segment>()
                    val stringBuilder = StringBuilder()
                    // Each start is read before its text is appended, so it equals that segment's
                    // offset. For "더", letterText is four characters long, giving starts 0, 0 and
                    // 4.
                    spans.add(QuizActivity.SpanBuilder.Segment(stringBuilder.length, "", *style))
                    stringBuilder.append("")
                    spans.add(QuizActivity.SpanBuilder.Segment(stringBuilder.length, letterText, *letterStyle))
                    stringBuilder.append(letterText)
                    spans.add(
                        QuizActivity.SpanBuilder.Segment(
                            stringBuilder.length,
                            romanText,
                            *romanStyle
                        )
                    )
                    stringBuilder.append(romanText)
                    val spannable = SpannableStringBuilder(stringBuilder.toString())
                    // Every style of a segment covers exactly that segment's characters, from
                    // start to start plus the text length.
                    for (span in spans) {
                        for (characterStyle in span.styles) {
                            spannable.setSpan(
                                characterStyle,
                                span.start,
                                span.start + span.text.length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                    val toast = Toast.makeText(this , spannable , Toast.LENGTH_SHORT)

                    // leftVal and topVal are truncated to Int and used as offsets from the
                    // top-left corner, placing the toast near the tapped cell.
                    toast.setGravity(Gravity.TOP or Gravity.LEFT, leftVal.toInt(), topVal.toInt())
                    toast.show()
                    // Passes the Hangul text, not the romanization, to QuizActivity.speak.
                    QuizActivity.speak( initial, true )
                }
            }
            // Reset on every ACTION_UP, tap or not, so the next gesture's first move starts a new
            // drag.
            isDragging = false
        }
        // Every event, including ACTION_DOWN, becomes the baseline for the next delta. Without
        // this step, the first move would be measured from the previous gesture's last point.
        startX = this.lastX
        startY = this.lastY
        // Returning true for every event keeps the scroll views' own touch handling from running.
        return true
    }
}
