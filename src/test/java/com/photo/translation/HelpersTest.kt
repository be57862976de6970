/*
 * Tests small helpers under Robolectric: the centre-crop rectangle, direct float buffers, and
 * event logging. Logging is suppressed when ActivityManager reports a monkey run through the
 * shadow below.
 */
package com.photo.translation

import android.app.ActivityManager
import android.graphics.Point
import android.graphics.Rect
import app.camera.view.size.AspectRatio
import app.camera.view.size.Size
import app.floatwindow.util.allocFloatBuffer
import app.floatwindow.util.centerCropRect
import app.floatwindow.util.logEvent
import app.floatwindow.util.toFloatBuffer
import com.cylerex.translate.base.trace.HiTranslateTrace
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

/**
 * The Config annotation installs the shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HelpersTest.MonkeyActivityManager::class])
class HelpersTest {

    /** Robolectric's ActivityManager never reports a monkey run: this one reports [monkey]. */
    @Implements(ActivityManager::class)
    class MonkeyActivityManager {
        companion object {
            /**
             * Static, so it outlives a test; logEventSkipsMonkeyRuns sets it back to false.
             */
            var monkey = false

            @JvmStatic
            @Implementation
            fun isUserAMonkey() = monkey
        }
    }

    @Test
    fun centerCropTrimsTheLongerSide() {
        // 1920x1080 at 4:3 keeps the full height, with width 1080 * 4 / 3 = 1440, and trims (1920
        // - 1440) / 2 = 240 from each side.
        assertEquals(Rect(240, 0, 1680, 1080), centerCropRect(Size(1920, 1080), AspectRatio.of(4, 3)))
        assertEquals(Rect(0, 240, 1080, 1680), centerCropRect(Size(1080, 1920), AspectRatio.of(3, 4)))
        // A size already at the ratio keeps the whole frame.
        assertEquals(Rect(0, 0, 1600, 1200), centerCropRect(Size(1600, 1200), AspectRatio.of(4, 3)))
    }

    @Test
    fun floatBuffersAreReadableFromTheStart() {
        val buffer = toFloatBuffer(1f, 2f, 3f)
        assertEquals(Point(0, 3), Point(buffer.position(), buffer.limit()))
        assertEquals(listOf(1f, 2f, 3f), List(3) { buffer.get() })
        val zeros = allocFloatBuffer(4)
        assertEquals(Point(0, 4), Point(zeros.position(), zeros.limit()))
        assertEquals(0f, zeros.get(3))
    }

    @Test
    fun logEventSkipsMonkeyRuns() {
        MonkeyActivityManager.monkey = true
        logEvent("PT_enter")
        assertEquals(0, ShadowLog.getLogsForTag(HiTranslateTrace.TAG).size)
        MonkeyActivityManager.monkey = false
        logEvent("PT_enter", "a")
        // A missing second parameter is logged as the text null.
        assertEquals("PT_enter param:a param2:null", ShadowLog.getLogsForTag(HiTranslateTrace.TAG).single().msg)
    }
}
