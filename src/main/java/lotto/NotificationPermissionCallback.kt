/*
 * A granted request goes to ActivityHelper's shared grant handler, which only logs it; a refusal
 * is ignored.
 */
package lotto

import androidx.activity.result.ActivityResultCallback

/**
 * Result of the POST_NOTIFICATIONS request.
 */
class NotificationPermissionCallback(val requestCode: Int, val helper: ActivityHelper) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(granted: Boolean) {
        if (granted) ActivityHelper.onNotificationPermissionGranted()
    }
}
