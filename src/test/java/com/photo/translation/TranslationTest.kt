/*
 * Robolectric tests of HiTranslator and the translate flows against a MockWebServer. Each test
 * starts the server and resets the singletons with the server's URL as base URL, so the next
 * HiTranslator instance is built anew against it, and the server is shut down afterwards. Canned
 * JSON answers are queued first; takeRequest then reads back what was sent to check the path, the
 * body fields and the MD5 signature. Flow tests run a flow inside a liveData builder and wait
 * while pumping the main looper, because OCR and HTTP finish on other threads.
 */
package com.photo.translation

import android.graphics.Bitmap
import androidx.lifecycle.LiveDataScope
import androidx.lifecycle.liveData
import app.floatwindow.model.ImageInfo
import app.translate.flow.TranslateBitmapFlow
import app.translate.flow.TranslateBitmapLoggingFlow
import app.translate.flow.TranslateManager
import com.cylerex.TranslationController
import com.cylerex.translate.network.HiTranslator
import com.google.gson.JsonParser
import error.OcrException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigInteger
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    /**
     * JUnit creates a new test instance per test, so each test gets a fresh server with an empty
     * queue and request count.
     */
    private val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        // Besides setting the base URL property, this clears HiTranslator.mInstance, so the
        // following getInstance call builds a new instance.
        resetSingletons(server.url("/").toString())
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Queued answers are served in order, one per request.
     */
    private fun answer(json: String) = server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody(json))

    @Test
    fun postTranslateSendsASignedRequestAndParsesTheTranslations() {
        answer("""{"code":0,"result":{"translations":["hola","mundo"]}}""")
        val response = runBlocking { HiTranslator.getInstance().postTranslate("en", "es", listOf("hello", "world")) }
        assertEquals(listOf("hola", "mundo"), response.result!!.translations)

        val recorded = server.takeRequest()
        assertEquals("/v2/translate", recorded.path)
        val body = JsonParser.parseString(recorded.body.readUtf8()).asJsonObject
        assertEquals(HiTranslator.SERVER_KEY, body["app_key"].asString)
        assertEquals("en", body["from"].asString)
        assertEquals("es", body["to"].asString)
        assertEquals(listOf("hello", "world"), body["texts"].asJsonArray.map { it.asString })
        // Only the key, the target language, the timestamp, the secret and the nonce are signed,
        // in that order. Neither from nor texts is part of it, so the test rebuilds the string
        // from the timestamp and nonce that were actually sent.
        val signed = "${HiTranslator.SERVER_KEY}&es&${body["timestamp"].asLong}&${HiTranslator.SERVER_SECRET}&${body["nonce"].asString}"
        val md5 = MessageDigest.getInstance("MD5").digest(signed.toByteArray())
        // BigInteger(1, …) reads the digest as positive, and %032x pads to 32 hex digits, keeping
        // the leading zeros a plain toString(16) would drop.
        assertEquals(String.format("%032x", BigInteger(1, md5)), body["sig"].asString)
    }

    @Test
    fun noKeyFailsBeforeAnyRequest() {
        // With no key, the call must fail with OcrException, and the request count of zero shows
        // the check happens before any HTTP.
        TranslationController.serverAppKey = null
        val failure = runCatching { runBlocking { HiTranslator.getInstance().postTranslate("en", "es", listOf("hello")) } }
        assertTrue(failure.exceptionOrNull() is OcrException)
        assertEquals(0, server.requestCount)
    }

    /**
     * A liveData block runs only while it has an active observer, hence observeForever. The value
     * returned is whatever is set once waitUntil first sees it non-null.
     */
    private fun run(flow: suspend (LiveDataScope<Result<Bitmap>>) -> Unit): Result<Bitmap> {
        val data = liveData<Result<Bitmap>> { flow(this) }
        data.observeForever { }
        waitUntil { data.value != null }
        return data.value!!
    }

    @Test
    fun flowsTurnBadAnswersIntoMessages() {
        val app = RuntimeEnvironment.getApplication()
        val manager = TranslateManager(app)
        val picture = textBitmap("HELLO")
        // This gives the OCR step the picture with its width, height and rotation 0.
        manager.ocrService.setSource(picture, ImageInfo(picture.width, picture.height, 0))

        // A non-zero code must reach the caller as the translate_fail string, not as the server's
        // own message.
        answer("""{"code":7,"message":"bad signature"}""")
        val noResult = run { TranslateBitmapLoggingFlow(manager, "en", "es")(it) }
        assertEquals(app.getString(R.string.translate_fail), noResult.exceptionOrNull()!!.message)
        val sent = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject
        assertEquals("en" to "es", sent["from"].asString to sent["to"].asString)

        // A successful answer with an empty translations list must still fail, with the
        // no_trans_for_ocr message.
        answer("""{"code":0,"result":{"translations":[]}}""")
        val empty = run { TranslateBitmapFlow(manager, "en", "es")(it) }
        assertEquals(app.getString(R.string.no_trans_for_ocr), empty.exceptionOrNull()!!.message)
    }
}
