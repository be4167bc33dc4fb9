/*
 * Launches whatever activity the package manager returns as the app's launch intent, loading its
 * class by name and building it with FLAG_ACTIVITY_NEW_TASK, then idles the main looper and draws
 * the window's decor view into a bitmap saved as a PNG.
 */
package com.solnerix.wordmasterpro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android's launcher does: the MAIN/LAUNCHER activity named in the manifest,
 * then a screenshot of its screen in target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails with a null error if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // Runs queued main-thread work so the drawn screen reflects it.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // createBitmap throws if layout left the view at zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target directory must exist; PNG ignores the quality value.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
