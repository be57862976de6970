/*
 * Retrofit service that posts a TransRequest body to v2/translate, suspending for the
 * TransResponse.
 */
package app.data.translate.api

import app.data.translate.TransRequest
import app.data.translate.TransResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface TranslateApi {
    @POST("v2/translate")
    suspend fun translate(@Body request: TransRequest): TransResponse
}
