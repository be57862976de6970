package com.photo.translation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import app.floatwindow.FloatWindowManager
import app.floatwindow.screenshot.ScreenshotObserver
import app.floatwindow.widget.window.FloatWindowRegistry
import com.cylerex.translate.network.HiTranslator
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Idles the main looper until the condition holds: OCR and HTTP finish on other threads. */
fun waitUntil(seconds: Int = 30, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}

/** A white picture with black text drawn at (x, y). */
fun textBitmap(text: String?, width: Int = 640, height: Int = 200, x: Float = 40f, y: Float = 120f): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    if (text != null) {
        canvas.drawText(text, x, y, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 64f })
    }
    return bitmap
}

/** The app's singletons outlive each test's Application: start each test from none. */
fun resetSingletons(baseUrl: String? = null) {
    if (baseUrl != null) System.setProperty(HiTranslator.BASE_URL_PROPERTY, baseUrl)
    HiTranslator.mInstance = null
    ScreenshotObserver.mInstance = null
    FloatWindowManager.floatWindow = null
    FloatWindowRegistry.windows.clear()
}
