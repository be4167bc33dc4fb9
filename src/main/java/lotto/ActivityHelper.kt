package lotto

import android.app.Activity
import android.util.Log
import androidx.activity.OnBackPressedCallback

/**
 * What the menu screen's back handling and permission callbacks share: the activity, the
 * hint-then-exit state and the view the hint is anchored to.
 */
abstract class ActivityHelper {
    lateinit var activity: Activity
    var confirmExitEnabled: Boolean = false
    var lastBackPressTime: Long = 0L
    var anchorViewId: Int = 0
    lateinit var backCallback: OnBackPressedCallback

    companion object {
        private const val TAG = "ActivityHelper"

        fun onNotificationPermissionGranted() {
            Log.d(TAG, "Notification permission granted")
        }
    }
}
