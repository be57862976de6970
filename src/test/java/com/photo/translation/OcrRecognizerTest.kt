/*
 * Runs the on-device recognizer on drawn text bitmaps. It checks the text, its box, the rotation
 * handling, and that a failed run keeps the last good result. recognize sets the source and waits
 * on a main-dispatcher job, returning success or failure as a Result.
 */
package com.photo.translation

import android.graphics.Bitmap
import android.graphics.Matrix
import app.floatwindow.model.ImageInfo
import app.translate.flow.OcrRecognizer
import error.OcrException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OcrRecognizerTest {
    private val recognizer = OcrRecognizer(RuntimeEnvironment.getApplication())

    private fun recognize(bitmap: Bitmap, rotation: Int): Result<result.OcrResult> {
        recognizer.setSource(bitmap, ImageInfo(bitmap.width, bitmap.height, rotation))
        // runCatching turns a thrown OcrException into a failed Result instead of failing the
        // coroutine.
        val job = CoroutineScope(Dispatchers.Main).async { runCatching { recognizer.recognize("en") } }
        waitUntil { job.isCompleted }
        return job.getCompleted()
    }

    @Test
    fun readsDrawnTextWithItsBox() {
        val block = recognize(textBitmap("HELLO WORLD", x = 100f, y = 130f), 0).getOrThrow().blocks.single()
        assertEquals("HELLO WORLD", block.text)
        val box = block.boundingBox
        // The ranges leave slack around the drawing position, and the box is printed when the
        // check fails.
        assertTrue(box.toString(), box.left in 90..130 && box.top in 60..90 && box.bottom in 120..145)
        assertEquals(box.left, block.cornerPoints[0].x)
    }

    @Test
    fun appliesTheRotation() {
        // text turned a quarter left reads again once the recognizer turns it 90 degrees back
        val upright = textBitmap("SIDEWAYS")
        // postRotate(-90f) turns the picture counter-clockwise; the 90 passed with it is the turn
        // the recognizer applies.
        val sideways = Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, Matrix().apply { postRotate(-90f) }, true)
        assertEquals("SIDEWAYS", recognize(sideways, 90).getOrThrow().blocks.single().text)
    }

    @Test
    fun blankPictureFailsAndKeepsTheEarlierResult() {
        val earlier = recognize(textBitmap("HELLO"), 0).getOrThrow()
        val failure = recognize(textBitmap(null), 0).exceptionOrNull()
        assertTrue(failure is OcrException)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_content_identified), failure!!.message)
        // After the failure, getResult still returns the same object from the first run.
        assertSame(earlier, recognizer.getResult())
    }
}
