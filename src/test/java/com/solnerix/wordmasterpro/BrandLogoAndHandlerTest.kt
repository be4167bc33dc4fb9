/*
 * BrandLogo must build exactly one ImageView child whether it is created from code or with
 * attributes, and the main handler must send asynchronous messages on the main looper.
 */
package com.solnerix.wordmasterpro

import android.os.Looper
import android.widget.ImageView
import app.mainthread.MainThreadHandler
import com.solnerix.crispylib.BrandLogo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class BrandLogoAndHandlerTest : AppTest() {

    @Test
    fun brandLogoHoldsTheLogoWithOrWithoutAttributes() {
        val context = RuntimeEnvironment.getApplication()
        // Null stands for creation from code, and the built attribute set stands for creation from
        // a layout.
        for (attrs in listOf(null, Robolectric.buildAttributeSet().build())) {
            val logo = BrandLogo(context, attrs)
            assertEquals(1, logo.childCount)
            assertTrue(logo.getChildAt(0) is ImageView)
        }
    }

    @Test
    fun mainHandlerSendsAsynchronousMessages() {
        val handler = MainThreadHandler.createMainHandler(Looper.getMainLooper())
        val message = handler.obtainMessage()
        handler.sendMessage(message)
        // The flag is read after sending, so the handler set it, not the caller.
        assertTrue(message.isAsynchronous)
        assertEquals(Looper.getMainLooper(), handler.looper)
    }
}
