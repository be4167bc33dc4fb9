/*
 * MenuActivity is the start screen. It wires a lottery-number panel and a two-press exit to one
 * LottoPresenter, which it also treats as an ActivityHelper. It sets up notification permission
 * and creates a TextToSpeech engine once per process. Its start button resets the static quiz
 * state in QuizActivity, chooses a mode from the radio buttons, and opens LessonActivity or
 * QuizActivity. The presenter's activity reference must be set before anything reads
 * helper.activity, and numberViews must be filled before drawNumbers runs.
 */
package com.solnerix.wordmasterpro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Spinner

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import callbacks.PermissionResultCallback

import com.solnerix.crispylib.MyFirebaseMessagingService
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics

import java.util.Calendar
import java.util.Locale

import kotlin.random.Random

import lotto.ActivityHelper
import lotto.ActivityResultHandler
import lotto.LottoBackClickListener
import lotto.LottoPresenter
import lotto.NotificationPermissionCallback
import lotto.PrizeClickListener
import lotto.RefreshClickListener

import tts.TtsInitListener

class MenuActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * The callback is enabled from construction, so every back press reaches it. When
     * confirmExitEnabled is false it does nothing, and the press is consumed without leaving. It
     * reads lottoPresenter only when back is pressed, so the property being declared after it does
     * no harm.
     */
    val backPressCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val helper: ActivityHelper = lottoPresenter
            if (helper.confirmExitEnabled) {
                // The first back press shows a hint; a second one within 3 seconds finishes the activity.
                if (SystemClock.elapsedRealtime() - helper.lastBackPressTime >= 3000L) {
                    // Timing example: the hint shows at 10000 ms and lastBackPressTime becomes
                    // 10000. A press at 11500 gives 1500 < 3000, so the activity finishes. A press
                    // at 14000 gives 4000, so the hint shows again and the timestamp moves.
                    Snackbar.make(
                        helper.activity,
                        helper.activity.window.decorView.rootView,
                        helper.activity.getString(R.string.backfinishmsg),
                        Snackbar.LENGTH_INDEFINITE
                    ).setAnchorView(helper.activity.findViewById<View>(helper.anchorViewId)).show()
                    helper.lastBackPressTime = SystemClock.elapsedRealtime()
                    return
                }
                helper.activity.finish()
            }
        }
    }

    /**
     * Each activity instance gets its own presenter. Its Random is seeded from nanoTime, so
     * separate instances draw different numbers.
     */
    val lottoPresenter: LottoPresenter = LottoPresenter().apply {
        anchorViewId = -1
        random = Random(System.nanoTime())
        numberViews = ArrayList()
    }

    companion object {
        /**
         * tts is lateinit and shared across activity instances in the process. Reading it before
         * the first assignment in onCreate throws.
         */
        lateinit var tts: TextToSpeech

        // True until the TTS engine has been created once.
        var ttsInitPending: Boolean = true

        /**
         * ttsReady starts false, and no code shown here changes it.
         */
        var ttsReady: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // This assignment must come first, because the permission calls, view lookups and Snackbar
        // all go through helper.activity.
        val helper: ActivityHelper = lottoPresenter
        helper.activity = this

        // The static targetActivity of MyFirebaseMessagingService is pointed at this class.
        MyFirebaseMessagingService.targetActivity = MenuActivity::class.java

        val context = applicationContext
        val packageManager = context.packageManager
        val packageName = context.packageName
        // API 33 and above use the PackageInfoFlags overload, and older versions use the int-flag
        // overload. Both ask for flags of zero.
        val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        else
            packageManager.getPackageInfo(packageName, 0)

        val versionName: String = packageInfo.versionName
        getString(R.string.licensestr)

        // The helper holds the same callback instance that is registered with the dispatcher
        // below.
        helper.backCallback = backPressCallback

        // AndroidX requires registerForActivityResult to run before the activity reaches STARTED,
        // so these registrations belong in onCreate.
        if (helper.activity is AppCompatActivity) {
            (helper.activity as AppCompatActivity).registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(helper)
            )
            (helper.activity as AppCompatActivity).registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(), PermissionResultCallback(0, helper)
            )
            // Ask the user for permission to get the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // There are three outcomes. If the permission is granted,
                // onNotificationPermissionGranted runs. If it is not granted and no rationale is
                // due, the system request is launched. If a rationale is due, nothing happens
                // here.
                if (ContextCompat.checkSelfPermission(
                        helper.activity.applicationContext, Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityHelper.onNotificationPermissionGranted()
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        helper.activity, Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    // Ask for the permission directly.
                    (helper.activity as AppCompatActivity).registerForActivityResult(
                        ActivityResultContracts.RequestPermission(), NotificationPermissionCallback(0, helper)
                    ).launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            } else {
                // Below API 33 notifications need no runtime permission, so the granted path runs
                // directly.
                ActivityHelper.onNotificationPermissionGranted()
            }
        }

        // Registering with this as lifecycle owner ties the callback to the activity, and it is
        // removed when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressCallback)

        // Obtain the Firebase Analytics instance.
        Firebase.analytics

        val presenter = lottoPresenter
        // Fails if the app manager has not been initialised yet.
        (application as App).crispyAppManager

        // These settings enable the two-press exit and anchor its Snackbar to the start button.
        presenter.confirmExitEnabled = true
        LottoPresenter.lottoEnabled = true
        presenter.anchorViewId = R.id.startbutton

        // The buttons are looked up as nullable, so a layout without one of them just skips that
        // listener.
        val rootView = presenter.activity.window.decorView.rootView
        val backButton: ImageButton? = rootView.findViewById(R.id.lottoBackButton)
        backButton?.setOnClickListener(LottoBackClickListener(0, presenter))
        val refreshButton: ExtendedFloatingActionButton? = rootView.findViewById(R.id.refreshLottoButton)
        refreshButton?.setOnClickListener(RefreshClickListener(0, presenter))
        val prizeButton: ExtendedFloatingActionButton? = rootView.findViewById(R.id.viewLottoPrize)
        prizeButton?.setOnClickListener(PrizeClickListener(rootView, presenter))

        // The spinner holds three entries: a fixed first entry, then two built from the current
        // year Y. In English they read "Since Y-18" and "Prior to Y-18".
        val spinner: Spinner? = presenter.activity.findViewById(R.id.spinnerYear)
        val list = ArrayList<String>()
        list.add("\ud0dc\uc5b4\ub09c \uc5f0\ub3c4")
        val year = Calendar.getInstance().get(Calendar.YEAR)
        if (Locale.getDefault().language == "ko") {
            list.add("${year - 18}\ub144 \uc774\ud6c4")
            list.add("${year - 19}\ub144 \uc774\uc804")
        } else {
            list.add("Since " + (year - 18))
            list.add("Prior to " + (year - 18))
        }
        val adapter = ArrayAdapter(presenter.activity.applicationContext, R.layout.lotto_spinner_item, list)
        presenter.yearAdapter = adapter
        adapter.setDropDownViewResource(R.layout.lotto_spinner_item)
        spinner?.adapter = presenter.yearAdapter
        // The presenter itself receives the spinner's selection events.
        spinner?.onItemSelectedListener = presenter

        // Index i of the list holds view lottoTextN(i+1), giving 45 views in order. The list is
        // cleared first so only these 45 are present.
        val numberViews = presenter.numberViews
        numberViews.clear()
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN1))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN2))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN3))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN4))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN5))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN6))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN7))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN8))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN9))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN10))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN11))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN12))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN13))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN14))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN15))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN16))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN17))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN18))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN19))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN20))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN21))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN22))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN23))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN24))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN25))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN26))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN27))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN28))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN29))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN30))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN31))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN32))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN33))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN34))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN35))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN36))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN37))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN38))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN39))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN40))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN41))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN42))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN43))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN44))
        numberViews.add(presenter.activity.findViewById(R.id.lottoTextN45))
        // drawNumbers runs only after all 45 views are in place.
        presenter.drawNumbers()

        val startbutton = findViewById<Button>(R.id.startbutton)
        // Taps on the start button go to this activity's onClick.
        startbutton.setOnClickListener(this)

        // Hide the A/B mode buttons for Korean locale.
        val typeab: RadioButton = findViewById(R.id.radioButtonA)
        // In the Korean locale both mode buttons are hidden and unchecked and radioButton0 is
        // checked. This means onClick cannot pick LessonActivity or mode -1 there.
        val typeLt: RadioButton = findViewById(R.id.radioButtonB)
        val typemcq: RadioButton = findViewById(R.id.radioButton0)
        if (Locale.getDefault().language == "ko") {
            typeab.visibility = View.GONE
            typeLt.visibility = View.GONE
            typeab.isChecked = false
            typeLt.isChecked = false
            typemcq.isChecked = true
        }

        // The engine is created only on the first onCreate in the process. Later recreations of
        // this activity reuse the same tts.
        if (ttsInitPending) {
            // The flag is cleared before the engine is built, so a later onCreate never builds a
            // second engine.
            ttsInitPending = false
            // The application context keeps the engine from holding this activity. TtsInitListener
            // receives the engine's init result.
            tts = TextToSpeech(applicationContext, TtsInitListener())
        }
    }

    override fun onClick(view: View) {
        //flag 값 초기화
        QuizActivity.targetWords.clear();
        // Every list and flag in QuizActivity's static state is reset on each start, so answers,
        // counters and used indexes from an earlier run do not carry over.
        QuizActivity.promptWords.clear();
        QuizActivity.hintWords.clear();
        QuizActivity.correctTargets.clear();
        QuizActivity.correctPrompts.clear();
        QuizActivity.correctHints.clear();
        QuizActivity.wrongTargets.clear();
        QuizActivity.wrongPrompts.clear();
        QuizActivity.wrongHints.clear();
        QuizActivity.usedIndexes.clear();
        QuizActivity.koreanFirst=true
        QuizActivity.answeredCount=0
        QuizActivity.correctIndex=0
        QuizActivity.correctCount=0
        QuizActivity.wrongAnswered=false
        QuizActivity.answerEnabled=true
        QuizActivity.option1Tapped=false
        QuizActivity.option2Tapped=false
        QuizActivity.option3Tapped=false
        QuizActivity.option4Tapped=false
        QuizActivity.option5Tapped=false
        QuizActivity.currentPrompt=""
        QuizActivity.currentTarget=""
        QuizActivity.currentHint=""
        QuizActivity.option1Text=""
        QuizActivity.option2Text=""
        QuizActivity.option3Text=""
        QuizActivity.option4Text=""
        QuizActivity.option5Text=""
        //모드 초기화
        QuizActivity.mode=0
        val typeab = findViewById<RadioButton>(R.id.radioButtonA)
        val typeLt = findViewById<RadioButton>(R.id.radioButtonB)
        val typemcq = findViewById<RadioButton>(R.id.radioButton0)
        val type01 = findViewById<RadioButton>(R.id.radioButton1)
        val type02 = findViewById<RadioButton>(R.id.radioButton2)
        val type03 = findViewById<RadioButton>(R.id.radioButton3)
        val type04 = findViewById<RadioButton>(R.id.radioButton4)
        val type05 = findViewById<RadioButton>(R.id.radioButton5)
        // radioButtonB is checked first. It opens LessonActivity and sets mode -2. startActivity
        // only queues the launch, so mode is already -2 when the new activity is created.
        if(typeLt.isChecked){
            val intent1 = Intent(this, LessonActivity::class.java)
            startActivity(intent1)
            QuizActivity.mode=-2
        } else {
            // The mapping is radioButtonA to -1, radioButton0 to 0, and radioButton1 through
            // radioButton5 to 1 through 5.
            if (typeab.isChecked) {
                QuizActivity.mode = -1
            } else if (typemcq.isChecked) {
                QuizActivity.mode = 0
            } else if (type01.isChecked) {
                QuizActivity.mode = 1
            } else if (type02.isChecked) {
                QuizActivity.mode = 2
            } else if (type03.isChecked) {
                QuizActivity.mode = 3
            } else if (type04.isChecked) {
                QuizActivity.mode = 4
            } else if (type05.isChecked) {
                QuizActivity.mode = 5
            }
            // QuizActivity opens for every choice except radioButtonB.
            val intent = Intent(this, QuizActivity::class.java)
            startActivity(intent)
        }
    }
}
