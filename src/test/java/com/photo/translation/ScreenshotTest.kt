/*
 * Robolectric tests that drive screenshot detection end to end. Each test resets the shared
 * singletons, allows overlays, registers the in-memory media store under MediaStore.AUTHORITY and
 * turns screenshot translation on. Then it inserts image rows and idles the main looper so the
 * change notification is handled. The floating window that appears is read through
 * FloatWindowManager and driven with synthetic touches, while looper idling advances the timers
 * that slide and hide it.
 */
package com.photo.translation

import android.content.ContentValues
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import app.floatwindow.FloatWindowManager
import app.floatwindow.widget.window.FloatWindowView
import com.cylerex.TranslationController
import com.cylerex.translate.activity.CameraActivity
import com.photo.translation.stubs.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenshotTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, because each read must see the current singleton; it is
     * null while no window is shown.
     */
    private val window get() = FloatWindowManager.floatWindow as FloatWindowView?

    @Before
    fun watch() {
        // This must come first, because the singletons outlive each test's Application and a
        // previous test's window or observer would otherwise leak in.
        resetSingletons()
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        TranslationController.enableScreenShotTranslate(true)
    }

    /**
     * DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, so a taken value of 60_000 stores
     * 60 as the added value.
     */
    private fun addImage(path: String, taken: Long = System.currentTimeMillis()) {
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.ImageColumns.DATA, path)
            put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken)
            put(MediaStore.Images.ImageColumns.DATE_ADDED, taken / 1000)
        })
        // Running the queued main-looper work lets the provider's change notification reach its
        // observers before the caller looks for the window.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Events go straight to the window's view with downTime 0, and the !! throws if no window is
     * shown.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        window!!.view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    /**
     * This advances the paused looper clock, running only the posts that fall due within ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun tapOnTheFloatingWindowTranslatesTheScreenshot() {
        // The stub provider numbers rows from 1, so this first insert gets the ID that the
        // SCREENSHOT_ID check expects.
        addImage("/sdcard/Pictures/Screenshots/Screenshot_1.png")
        val view = window!!.view
        assertTrue(view.isAttachedToWindow && view.visibility == View.VISIBLE)

        touch(MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(MotionEvent.ACTION_UP, 5f, 5f)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, started.component!!.className)
        assertEquals("/sdcard/Pictures/Screenshots/Screenshot_1.png", started.getStringExtra(TranslationController.SCREENSHOT_PATH))
        assertEquals(1L, started.getLongExtra(TranslationController.SCREENSHOT_ID, 0))
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun windowHidesFiveSecondsAfterTheLastShowOrMove() {
        addImage("/sdcard/Pictures/Screenshots/Screenshot_1.png")
        val view = window!!.view
        // The release lands 3000 ms after the show. The window is still visible 4600 ms after the
        // release (7600 ms after the show) and gone 6100 ms after it, which shows the hide timer
        // restarts on a move rather than counting from the show.
        idle(3000)
        // a drag moves the window, the release slides it to the left edge
        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(MotionEvent.ACTION_MOVE, 20f, 60f)
        touch(MotionEvent.ACTION_MOVE, -100f, 60f)
        touch(MotionEvent.ACTION_UP, -100f, 60f)
        // This gives the slide to the edge time to finish before its x is read.
        idle(600)
        assertEquals(10, window!!.floatView.params.x)
        idle(4000)
        assertEquals(View.VISIBLE, view.visibility)
        idle(1500)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun otherImagesShowNothing() {
        addImage("/sdcard/DCIM/Camera/IMG_1.jpg")
        // This path is a screenshot folder, but the image was taken 60 s ago; the camera image
        // above differs by folder instead.
        addImage("/sdcard/Pictures/Screenshots/Screenshot_0.png", System.currentTimeMillis() - 60_000)
        assertNull(window)
    }
}
