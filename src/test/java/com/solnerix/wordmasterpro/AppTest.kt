/*
 * openMenu builds the menu screen and reports speech-engine success by hand. startController
 * reuses the menu kept in the menu field, so one test can start several modes from one screen,
 * each through the intent the menu really launched. The other helpers read text and snackbars,
 * check toolbar links and run the main looper's clock forward.
 */
package com.solnerix.wordmasterpro

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.firebase.FirebaseApp
import com.solnerix.crispylib.MyFirebaseMessagingService
import lotto.LottoPresenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

/**
 * Robolectric keeps static state between tests: this puts back what the app and Firebase keep in
 * companions and singletons, and offers the steps that a person takes through the menu screen.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * Runs after each test of every subclass: clearing FirebaseApp instances lets the next
     * App.onCreate initialize Firebase again, and each companion flag goes back to its starting
     * value.
     */
    @After
    fun resetStaticState() {
        FirebaseApp.clearInstancesForTest()
        MenuActivity.ttsInitPending = true
        MenuActivity.ttsReady = false
        LottoPresenter.lottoEnabled = false
        MyFirebaseMessagingService.targetActivity = null
        ReviewActivity.showWrongAnswers = true
        ReviewActivity.showRightAnswers = false
        ReviewActivity.dayNumber = 2
        QuizActivity.activeCount = 0
        QuizActivity.soundEnabled = true
    }

    /**
     * Set by openMenu; startController uses it instead of opening a second menu screen.
     */
    var menu: MenuActivity? = null

    /**
     * Runs the main-looper tasks that fall due within the given time, moving the clock on; 0 runs
     * only what is already due, such as a posted snackbar.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Opens the menu screen and lets the speech engine report that it is ready. */
    fun openMenu(): MenuActivity {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        menu = activity
        // The speech shadow reports only registered languages as available, so Korean and US
        // English are added before initialization is reported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // The engine never calls back on its own here, so SUCCESS goes through the listener the
        // shadow stored.
        shadowOf(MenuActivity.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        return activity
    }

    /** Chooses a mode on the menu screen, taps Start and opens the screen that it starts. */
    fun <T : Activity> start(radioButtonId: Int, screen: Class<T>): T = startController(radioButtonId, screen).get()

    /**
     * The checked radio button decides what Start launches, and the launched intent is reused, so
     * whatever the menu put in it reaches the new screen.
     */
    fun <T : Activity> startController(radioButtonId: Int, screen: Class<T>): ActivityController<T> {
        val activity = menu ?: openMenu()
        activity.findViewById<RadioButton>(radioButtonId).isChecked = true
        activity.findViewById<View>(R.id.startbutton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(screen, intent).setup()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun snackbarText(activity: Activity): String? = activity.window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Inflates the screen's toolbar menu and checks the items that open other screens. */
    fun checkToolbarLinks(activity: Activity): Menu {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        // Selecting an item starts another screen; nextStartedActivity returns that intent and
        // removes it, so each call sees only its own.
        fun open(id: Int): Intent {
            activity.onOptionsItemSelected(menu.findItem(id))
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals("https://play.google.com/store/apps/details?id=com.solnerix.wordmasterpro", open(R.id.add_menu2).dataString)
        assertEquals(activity.getString(R.string.termofserviceurl), open(R.id.add_menu3a).dataString)
        assertEquals(activity.getString(R.string.privacypolicyurl), open(R.id.add_menu3b).dataString)
        // The licences entry is checked by launching the screen its intent names and reading that
        // screen's title.
        val licences = Robolectric.buildActivity(OssLicensesMenuActivity::class.java, open(R.id.add_menu3c)).setup().get()
        assertEquals(activity.getString(R.string.licensestr), licences.title)
        return menu
    }

    fun iconOf(item: MenuItem): Int = shadowOf(item.icon).createdFromResId
}
