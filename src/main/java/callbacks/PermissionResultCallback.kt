package callbacks

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import lotto.ActivityHelper

/**
 * On return from another screen (such as the system's notification settings), a notification
 * permission found granted is handled as a grant.
 */
class PermissionResultCallback(val requestCode: Int, val helper: ActivityHelper) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (ContextCompat.checkSelfPermission(helper.activity, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) ActivityHelper.onNotificationPermissionGranted()
    }
}
