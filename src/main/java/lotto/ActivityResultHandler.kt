package lotto

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

/**
 * Registered by the menu screen for StartActivityForResult; nothing launches it, so a result
 * needs no handling.
 */
class ActivityResultHandler(val helper: ActivityHelper) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {}
}
