/*
 * Runs the camera screen end to end against a MockWebServer that answers each translation request
 * with a fixed JSON body. The tests cover a camera capture with EXIF rotation, a screenshot
 * translated on opening, a picture with no text, and a target-language change that reruns
 * translation but not OCR. overlayOf waits for the overlay bitmap, and screenshot writes a text
 * picture before starting the screen through TranslationController.
 */
package com.photo.translation

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.cylerex.TranslationController
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.activity.CameraFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        // Given the server's base URL; the assertions below expect the app's translation requests
        // to reach this server.
        resetSingletons(server.url("/").toString())
        // Two queued replies: one for a first translation and one for the retranslation test.
        repeat(2) {
            server.enqueue(MockResponse().setHeader("Content-Type", "application/json")
                .setBody("""{"code":0,"result":{"translations":["HOLA MUNDO"]}}"""))
        }
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()

    private fun overlayOf(activity: Activity): Bitmap {
        val overlay = activity.findViewById<ImageView>(R.id.overlay)
        waitUntil { overlay.drawable != null }
        return (overlay.drawable as BitmapDrawable).bitmap
    }

    private fun screenshot(text: String?): CameraActivity {
        val file = File(app.filesDir, "Screenshot_1.png")
        file.outputStream().use { textBitmap(text).compress(Bitmap.CompressFormat.PNG, 100, it) }
        TranslationController.startTranslateFromUri(app, file.path, 7)
        // Opens the activity that the controller started, with its intent and extras.
        return open(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun photoFromTheCameraIsTranslated() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        TranslationController.startCameraCollection(caller, 5)
        val activity = open(shadowOf(caller).nextStartedActivityForResult.intent)
        activity.findViewById<TextView>(R.id.capture).performClick()

        // the test plays the camera app: a photo held sideways, with its EXIF orientation
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val upright = textBitmap("HELLO WORLD")
        // Rotated a quarter turn left, so the EXIF ROTATE_90 set below tells the app to turn it
        // back.
        val sideways = Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, Matrix().apply { postRotate(-90f) }, true)
        val uri = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Written through the output URI, which the fragment maps to photos/photo.jpg, so the EXIF
        // tag is then set on that file.
        app.contentResolver.openOutputStream(uri)!!.use { sideways.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        File(app.filesDir, "photos/photo.jpg").path.let {
            ExifInterface(it).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        }
        // Delivers the camera's OK result to onActivityResult.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)

        val overlay = overlayOf(activity)
        // The overlay matches the stored sideways pixels, not the upright size given to OCR.
        assertEquals(sideways.width to sideways.height, overlay.width to overlay.height)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The request carries the recognized text, so OCR read the photo upright.
        assertTrue(server.takeRequest().body.readUtf8().contains("\"texts\":[\"HELLO WORLD\"]"))
    }

    @Test
    fun screenshotFileIsTranslatedAtOnce() {
        val overlay = overlayOf(screenshot("HELLO WORLD"))
        // the translation is drawn on white over the block, the rest stays clear
        assertEquals(Color.WHITE, overlay.getPixel(60, 100))
        assertEquals(Color.TRANSPARENT, overlay.getPixel(5, 5))
    }

    @Test
    fun pictureWithoutTextShowsTheMessage() {
        val message = screenshot(null).findViewById<TextView>(R.id.message)
        waitUntil { message.text.isNotEmpty() }
        assertEquals(app.getString(R.string.no_content_identified), message.text.toString())
        // When no text is found, no translation request is sent.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun newTargetLanguageRetranslatesWithoutNewOcr() {
        val activity = screenshot("HELLO WORLD")
        overlayOf(activity)
        // Position 0 differs from the default target of 1, so the listener fires and retranslates.
        activity.findViewById<Spinner>(R.id.to_language).setSelection(0)
        waitUntil { server.requestCount == 2 }
        // Skips the first translation's request so the retranslation's request can be read.
        server.takeRequest()
        assertTrue(server.takeRequest().body.readUtf8().contains("\"to\":\"en\""))
        // One log under this tag shows that OCR ran once for both translations.
        assertEquals(1, ShadowLog.getLogsForTag("ocr_translate").size)

        // the choice is kept for the next time the screen opens
        val again = open(Intent(app, CameraActivity::class.java)).findViewById<Spinner>(R.id.to_language)
        assertEquals("en", app.getSharedPreferences("prefer_camera", 0).getString(CameraFragment.PREFER_TO, null))
        // The saved tag wins over the default target index of 1.
        assertEquals(0, again.selectedItemPosition)
    }
}
