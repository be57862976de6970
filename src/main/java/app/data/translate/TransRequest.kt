/*
 * Request body sent to the translate endpoint, carrying texts, languages, timestamp and nonce.
 */
package app.data.translate

data class TransRequest(
    val app_key: String?,
    val to: String?,
    val texts: List<String>?,
    val from: String?,
    val timestamp: Long,
    val nonce: String?,
    val sig: String?,
)
