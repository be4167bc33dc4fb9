/*
 * Feeds MyFirebaseMessagingService hand-built messages. A data-only message goes to WorkManager as
 * MyWorker, a message with notification fields is posted on channel "1", and a new token is
 * logged. Notifications are read from the NotificationManager shadow, and WorkManager's statics
 * are cleared after each test so the next test can initialize it again.
 */
package com.solnerix.wordmasterpro

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import com.solnerix.crispylib.MyFirebaseMessagingService
import com.solnerix.crispylib.WebActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class MessagingServiceTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so every read lists what has been posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    // What Firebase hands the service: a message whose notification fields travel in its bundle.
    private fun message(vararg fields: Pair<String, String>) =
        RemoteMessage(Bundle().apply { for ((key, value) in fields) putString(key, value) })

    @After
    fun resetWorkManager() {
        // WorkManagerImpl keeps its instance in statics; clearing the delegate and, by reflection,
        // sDefaultInstance keeps the next initialization from finding one already set.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun aDataMessageEnqueuesTheWorkerWhichSucceeds() {
        // what Android does before the app runs: the process name, then the startup provider
        app.applicationInfo.processName = app.packageName
        // The startup provider initializes WorkManager for the app, and WorkManager.getInstance
        // below relies on that.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solnerix.wordmasterpro.androidx-startup")
        // There are no gcm.n. keys, so this is a data message, handed to the worker instead of
        // being shown.
        service().onMessageReceived(message("from" to "sender", "word" to "apple"))
        val workManager = WorkManager.getInstance(app)
        var state: WorkInfo.State? = null
        // The worker runs on WorkManager's threads, so the state is polled up to 100 times, 50 ms
        // apart, about 5 s in all, with the main looper idled each time.
        for (attempt in 1..100) {
            idle()
            // WorkManager tags each request with its worker's class name; single() also fails if
            // the work was enqueued more than once.
            state = workManager.getWorkInfosByTag(MyFirebaseMessagingService.MyWorker::class.java.name).get().single().state
            if (state.isFinished) break
            Thread.sleep(50)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        assertTrue(notifications.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").any { it.msg == "From: sender" })
    }

    @Test
    fun aNotificationIsPostedInOneSlotAndOpensTheTargetOrTheWebScreen() {
        val service = service()
        // The companion's target activity becomes what a tap on the notification opens.
        MyFirebaseMessagingService.targetActivity = MenuActivity::class.java
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Hello"))
        val first = notifications.single()
        assertEquals("FCM Message", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Hello", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Hello", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertTrue(first.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertArrayEquals(longArrayOf(100, 200, 300), first.vibrate)
        assertEquals("1", first.channelId)
        // The channel must be registered on the manager, not only named on the notification.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("1"))
        assertEquals(MenuActivity::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)

        MyFirebaseMessagingService.targetActivity = null
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Again"))
        // There is still a single notification: the second replaced the first in its slot.
        val second = notifications.single()
        assertEquals("Again", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(WebActivity::class.java.name, shadowOf(second.contentIntent).savedIntent.component!!.className)

        val web = Robolectric.buildActivity(WebActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))).setup().get()
        // The WebView is the screen's only content, so it is the first child of the content view.
        val webView = web.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aNotificationWithoutABodyShowsItsTitle() {
        // Without gcm.n.body, the title fills the text line.
        service().onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Title"))
        assertEquals("Title", notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aNewTokenIsLogged() {
        service().onNewToken("token-1")
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").any { it.msg == "Refreshed token: token-1" })
    }
}
