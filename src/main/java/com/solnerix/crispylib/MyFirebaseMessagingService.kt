/*
 * Handles Firebase Cloud Messaging callbacks. For each incoming message, a non-empty data payload
 * enqueues a one-time MyWorker through WorkManager. A notification payload becomes a system
 * notification whose tap opens targetActivity, or WebActivity when that is null. Every such
 * notification is posted with id 0, so a newer message replaces the one already shown. Token
 * refreshes are only logged.
 */
package com.solnerix.crispylib

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import channels.NotificationChannels
import com.solnerix.wordmasterpro.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Collections

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val from = remoteMessage.from
        Log.d(TAG, "From: $from")

        // The data and notification checks are independent, so a message carrying both enqueues
        // work and also posts a notification.
        if (remoteMessage.data.isNotEmpty()) {
            // Handle data payload
            Log.d(TAG, "Message data payload: ${remoteMessage.data}")
            // Schedule MyWorker for the data payload
            val workRequest = OneTimeWorkRequest.Builder(MyWorker::class.java).build()
            // No unique work name is used, so every data message adds its own request rather than
            // replacing a pending one.
            WorkManager.getInstance(this).beginWith(Collections.singletonList(workRequest)).enqueue()
        }

        // notification is null for data-only messages, which then skip everything below.
        remoteMessage.notification?.let { notification ->
            // A notification without a body shows its title instead.
            val body = notification.body ?: notification.title
            Log.d(TAG, "Message Notification Body: $body")

            // targetActivity is read when each notification is built, so changing it affects only
            // later notifications.
            val selectedActivityClass = targetActivity ?: WebActivity::class.java
            val intent = Intent(this , selectedActivityClass).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // Request code 0 with the same target class gives every message the same PendingIntent
            // identity. FLAG_IMMUTABLE stops the component that fires the intent from altering it,
            // and recent Android releases require a mutability flag.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )

            val channelId = "1"
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // On Android O and later a notification only shows if a channel with this id exists
            // when notify runs.
            val notificationBuilder = NotificationCompat.Builder( this, channelId )
            notificationBuilder.setSmallIcon( R.mipmap.ic_launcher )
            notificationBuilder.setContentTitle( "FCM Message" )
            notificationBuilder.setContentText( body )
            val style = NotificationCompat.BigTextStyle()
            style.bigText( body )
            notificationBuilder.setStyle(style)
            notificationBuilder.setAutoCancel(true)

            notificationBuilder.setContentIntent( pendingIntent )
            // Sound, vibration, lights and time go on the built notification itself.
            val systemNotification = notificationBuilder.build()
            systemNotification.apply {
                sound = defaultSoundUri
                audioStreamType = Notification.STREAM_DEFAULT
                audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                // The pattern alternates off and on durations in milliseconds: wait 100, vibrate
                // 200, wait 300.
                vibrate = longArrayOf(100, 200, 300)
                defaults = Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS
                // Or-ing keeps flags the builder already set, such as FLAG_AUTO_CANCEL from
                // setAutoCancel(true).
                flags = flags or Notification.FLAG_SHOW_LIGHTS
                `when` = System.currentTimeMillis()
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // createNotificationChannel exists only from API 26. It runs before every notify, and
            // re-creating a channel with an existing id keeps the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(NotificationChannels.createDefault())
            }

            notificationManager.notify(0 /* ID of notification */, systemNotification)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationTokenToServer(token)
    }

    private fun sendRegistrationTokenToServer(token: String) {
        // Only logs the token; nothing is sent
        Log.d(TAG, "sendRegistrationTokenToServer($token)")
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"

        // Activity opened from the notification; WebActivity when unset
        @JvmField
        var targetActivity: Class<*>? = null
    }

    /**
     * doWork returns success at once, so each request enqueued for a data message completes on its
     * first run with no output.
     */
    class MyWorker( appContext: Context, workerParams: WorkerParameters ) : Worker( appContext, workerParams ) {

        override fun doWork(): ListenableWorker.Result {
            return ListenableWorker.Result.success()
        }
    }
}
