/*
 * Builds one Retrofit client for the translation API and signs each translate call. The init block
 * wires an OkHttp client with timeouts and a header-adding interceptor into Retrofit, taking the
 * base URL from a system property when it is set. postTranslate reads the key and secret from
 * TranslationController, joins them with the target language, a timestamp and a nonce, MD5-hashes
 * the result and sends it with the texts through apiService. getInstance lazily creates one shared
 * instance under a class lock.
 */
package com.cylerex.translate.network

import android.util.Log
import androidx.annotation.Keep
import app.data.translate.TransRequest
import app.data.translate.TransResponse
import app.data.translate.api.TranslateApi
import error.OcrException
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.cylerex.TranslationController
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

@Keep
class HiTranslator {
    val apiService: TranslateApi

    init {
        val client = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIME_OUT.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIME_OUT.toLong(), TimeUnit.MILLISECONDS)
            .addInterceptor(LoggingInterceptor())
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: RELEASE_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
        apiService = retrofit.create(TranslateApi::class.java)
    }

    internal class LoggingInterceptor : Interceptor {

        /**
         * Adds a JSON content-type header to every request and logs the request and its body
         * object before passing it down the chain.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
                .newBuilder()
                .addHeader("content-type", CONTENT_TYPE)
                .build()
            Log.d("cjslog", "new Request:$request body:${request.body}")
            return chain.proceed(request)
        }
    }

    /**
     * Throws OcrException before any network work if either the key or the secret is missing.
     */
    suspend fun postTranslate(from: String, to: String, texts: List<String>): TransResponse {
        val appkey = TranslationController.serverAppKey
            ?: throw OcrException("app key not set")
        val secret = TranslationController.serverAppSecret
            ?: throw OcrException("app secret not set")
        val timestamp = System.currentTimeMillis()
        // Math.random() returns a value in [0, 1), so the nonce is an integer from 1000 to 9999.
        val nonce = ((Math.random() * 9 + 1) * 1000).toInt()
        // The server must rebuild this exact string, so field order matters, and the source
        // language and texts are not signed. For example, key "k", target "en", timestamp 123,
        // secret "s" and nonce 4321 give "k&en&123&s&4321".
        val stringA = appkey + '&' + to + '&' + timestamp + '&' + secret + '&' + nonce
        // MD5签名，转为小写十六进制字符串
        val sign = if (stringA.isEmpty()) ("") else {
            val strBuf = StringBuffer()
            try {
                val messageDigest = MessageDigest.getInstance("MD5")
                messageDigest.update(stringA.toByteArray(charset("UTF-8")))
                val md5 = messageDigest.digest()
                for (i in 0 until md5.size) {
                    // Pads bytes below 0x10 with a leading zero so each byte yields two lowercase
                    // hex digits and the sign is always 32 characters long; byte 0x0A becomes "0a"
                    // rather than "a".
                    if ((md5[i].toInt() and 0xFF) < 0x10) {
                        strBuf.append("0" + Integer.toHexString(md5[i].toInt() and 0xFF))
                    } else {
                        strBuf.append(Integer.toHexString(md5[i].toInt() and 0xFF))
                    }
                }
            } catch (e: NoSuchAlgorithmException) {
                // If MD5 is unavailable, the exception is only printed, and the request is still
                // sent with an empty sign.
                e.printStackTrace()
            }
            strBuf.toString()
        }
        // The nonce is sent as a string while the timestamp stays a Long, and the argument order
        // follows the TransRequest constructor.
        return apiService.translate(TransRequest(appkey, to, texts, from, timestamp, nonce.toString(), sign))
    }

    companion object {
        @Volatile
        var mInstance: HiTranslator? = null
        const val DEBUG_BASE_URL = "http://test-api.translator.example/"
        const val RELEASE_BASE_URL = "https://api.translator.example/"
        /** A system property that points the app at another server, such as the stand-in in stubs/. */
        const val BASE_URL_PROPERTY = "translator.base.url"

        /**
         * Values are in milliseconds and are converted in the init block.
         */
        const val CONNECT_TIME_OUT = 6000
        const val READ_TIME_OUT = 6000

        const val REQUEST_METHOD = "POST"
        const val CONTENT_TYPE = "application/json"

        const val APP_KEY = "app_key"

        const val PREFER_TRANSLATOR = "prefer_translator_data"

        const val SERVER_SECRET = "YOUR_SERVER_SECRET"
        const val SERVER_KEY = "YOUR_SERVER_KEY"
        fun getInstance(): HiTranslator {
            if (mInstance == null) {
                synchronized(HiTranslator::class.java) {
                    if (mInstance == null) {
                        mInstance = HiTranslator()
                    }
                }
            }
            return mInstance!!
        }
    }
}
