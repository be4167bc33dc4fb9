/*
 * Drives the alphabet chart with raw touch events sent to the horizontal scroll view. A drag pans
 * both scroll views, while a press, move and release at one point act as a tap that toasts and
 * speaks the cell's letter.
 */
package com.solnerix.wordmasterpro

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LessonActivityTest : AppTest() {

    private fun touch(lesson: LessonActivity, action: Int, x: Float, y: Float) =
        lesson.horizontalScroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    // A quick release on the chart cell in that column and row (the chart is 11 cells wide).
    private fun tapCell(lesson: LessonActivity, column: Int, row: Int) {
        // Positions scale with the screen height: with heightPixels 1480 the scale is 0.5, so
        // column 1, row 1 gives x = 25 + 1.5 × 133.5 = 225.25 and y = 2.5 × 83.5 − 75 = 133.75.
        val scale = lesson.resources.displayMetrics.heightPixels / 2960f
        val x = 50f * scale + (column + 0.5f) * 267f * scale
        val y = (row + 1.5f) * 167f * scale - 150f * scale
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) touch(lesson, action, x, y)
    }

    @Test
    fun chartIsAsWideAsTheScreenIsHighAndADragPansItBothWays() {
        val lesson = start(R.id.radioButtonB, LessonActivity::class.java)
        idle()
        val width = lesson.koreanAlphabetImage.width
        // One pixel of tolerance is allowed, since the width comes from a scaled float.
        assertEquals(lesson.resources.displayMetrics.heightPixels.toFloat(), width.toFloat(), 1f)
        touch(lesson, MotionEvent.ACTION_DOWN, 200f, 200f)
        // The move to (190, 190), 10 pixels up and to the left, scrolls each view by 10.
        touch(lesson, MotionEvent.ACTION_MOVE, 200f, 200f)
        touch(lesson, MotionEvent.ACTION_MOVE, 190f, 190f)
        assertEquals(10, lesson.horizontalScroll.scrollX)
        assertEquals(10, lesson.verticalScroll.scrollY)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun aQuickReleaseOnACellShowsAndSpeaksItsLetterButTheCornerDoesNothing() {
        val lesson = start(R.id.radioButtonB, LessonActivity::class.java)
        idle()
        // Cell (0, 0) is the corner, which shows nothing.
        tapCell(lesson, 0, 0)
        assertEquals(0, ShadowToast.shownToastCount())
        tapCell(lesson, 1, 1)
        assertEquals(" \uAC00 \n (ga) ", ShadowToast.getTextOfLatestToast())
        assertEquals("\uAC00", shadowOf(MenuActivity.tts).lastSpokenText)
        tapCell(lesson, 10, 14)
        assertEquals(" \uD788 \n (hi) ", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowToast.shownToastCount() == 2)
    }
}
