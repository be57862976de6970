/*
 * Translate reply with a status code, message and optional result, all defaulted.
 */
package app.data.translate

data class TransResponse (val code: Int = 0, val message: String? = null,val result: TransResult? = null)
