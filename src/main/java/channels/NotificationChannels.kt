package channels

import android.app.NotificationChannel
import android.app.NotificationManager

object NotificationChannels {
    // The channel that the messaging service's notifications are posted on (Android 8+).
    fun createDefault(): NotificationChannel =
        NotificationChannel("1", "Messages", NotificationManager.IMPORTANCE_DEFAULT)
}
