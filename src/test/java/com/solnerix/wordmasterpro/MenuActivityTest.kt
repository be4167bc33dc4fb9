/*
 * Covers the menu screen: speech-engine readiness and reuse, the notification-permission request,
 * back-press timing, what Start opens for each mode, and the Korean layout. A grant is detected by
 * the log line that ActivityHelper.onNotificationPermissionGranted writes, which both the request
 * result and an already-granted permission reach.
 */
package com.solnerix.wordmasterpro

import android.Manifest
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class MenuActivityTest : AppTest() {

    private fun permissionGrantLogged() =
        ShadowLog.getLogsForTag("ActivityHelper").any { it.msg == "Notification permission granted" }

    @Test
    fun speechEngineIsReadyOnlyAfterItReportsSuccess() {
        // Built without openMenu so that init can be reported as ERROR first.
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val listener = shadowOf(MenuActivity.tts).onInitListener
        listener.onInit(TextToSpeech.ERROR)
        assertFalse(MenuActivity.ttsReady)
        listener.onInit(TextToSpeech.SUCCESS)
        assertTrue(MenuActivity.ttsReady)
        // a second menu screen reuses the engine
        val engine = MenuActivity.tts
        Robolectric.buildActivity(MenuActivity::class.java).setup()
        // === checks identity: the companion's engine must be the very object kept before the
        // second screen was built.
        assertTrue(engine === MenuActivity.tts)
        assertTrue(activity.findViewById<View>(R.id.startbutton).isShown)
    }

    @Test
    fun notificationPermissionIsAskedForAndItsGrantHandled() {
        val activity = openMenu()
        // openMenu has already asked, since nothing was granted; the shadow records the last
        // request.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        assertFalse(permissionGrantLogged())
        // The permission is granted as the system would grant it before the result arrives, so the
        // recorded state and the reported result agree.
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertTrue(permissionGrantLogged())
    }

    @Test
    fun anAlreadyGrantedPermissionIsHandledWithoutAsking() {
        // The permission is granted on the application before the screen exists, so the menu skips
        // the request and calls the grant handler directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = openMenu()
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        assertTrue(permissionGrantLogged())
    }

    @Test
    fun backShowsTheHintThenClosesWithinThreeSeconds() {
        val activity = openMenu()
        // Moves the clock well past 0, the starting lastBackPressTime, so the first press falls
        // outside the window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(activity.getString(R.string.backfinishmsg), snackbarText(activity))
        assertFalse(activity.isFinishing)
        // after the window has passed, the hint shows again instead of closing
        idle(3500)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        // 2 s after that press is inside the new window, so this press finishes the screen.
        idle(2000)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startOpensTheChosenModeAndResetsTheLastRun() {
        // Leftovers from an earlier run, which Start must clear.
        QuizActivity.usedIndexes.addAll(listOf(1, 2))
        QuizActivity.correctCount = 3
        // Each radio button with the QuizActivity.mode it sets: -1, 0 and 5.
        val expected = mapOf(R.id.radioButtonA to -1, R.id.radioButton0 to 0, R.id.radioButton5 to 5)
        val activity = openMenu()
        for ((button, mode) in expected) {
            activity.findViewById<RadioButton>(button).isChecked = true
            activity.findViewById<View>(R.id.startbutton).performClick()
            assertEquals(QuizActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertEquals(mode, QuizActivity.mode)
        }
        assertTrue(QuizActivity.usedIndexes.isEmpty())
        assertEquals(0, QuizActivity.correctCount)
        activity.findViewById<RadioButton>(R.id.radioButtonB).isChecked = true
        activity.findViewById<View>(R.id.startbutton).performClick()
        assertEquals(LessonActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(qualifiers = "ko")
    fun koreanLocaleHidesTheAlphabetModes() {
        // With the ko qualifier, modes A and B are gone and radioButton0 is checked instead.
        val activity = openMenu()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.radioButtonA).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.radioButtonB).visibility)
        assertTrue(activity.findViewById<RadioButton>(R.id.radioButton0).isChecked)
        // Entry 2 of the year spinner starts with the current year minus 19.
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        assertEquals("${year - 19}\ub144 \uc774\uc804", activity.findViewById<Spinner>(R.id.spinnerYear).adapter.getItem(2))
    }
}
