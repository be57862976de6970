/*
 * Stand-in for the translation server, which can't be had here. It serves POST v2/translate as
 * HiTranslator calls it: checks the signature against its own key and secret, translates each text
 * with Debian's apertium and answers TransResponse JSON.
 * Start: mvn -q exec:java -Dexec.mainClass=com.photo.translation.stubs.TranslationServerKt
 */
package com.photo.translation.stubs

import app.data.translate.TransRequest
import app.data.translate.TransResponse
import app.data.translate.TransResult
import com.cylerex.translate.network.HiTranslator
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Locale

class TranslationServer(
    private val appKey: String = HiTranslator.SERVER_KEY,
    private val secret: String = HiTranslator.SERVER_SECRET,
) {
    private val gson = Gson()

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/v2/translate") { exchange ->
            val response = if (exchange.requestMethod != "POST") TransResponse(405, "POST only") else try {
                translate(gson.fromJson(exchange.requestBody.reader().readText(), TransRequest::class.java))
            } catch (e: Exception) {
                TransResponse(500, e.message)
            }
            val body = gson.toJson(response).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    fun translate(request: TransRequest): TransResponse {
        val signed = "${request.app_key}&${request.to}&${request.timestamp}&$secret&${request.nonce}"
        val sig = MessageDigest.getInstance("MD5").digest(signed.toByteArray()).joinToString("") { "%02x".format(it) }
        if (request.app_key != appKey || request.sig != sig) return TransResponse(401, "bad signature")
        val pair = "${Locale(request.from ?: "").isO3Language}-${Locale(request.to ?: "").isO3Language}"
        return TransResponse(result = TransResult(request.texts.orEmpty().map { apertium(pair, it) }))
    }

    private fun apertium(pair: String, text: String): String {
        val process = ProcessBuilder("apertium", "-u", pair).redirectErrorStream(true).start()
        process.outputStream.use { it.write(text.toByteArray()) }
        val output = process.inputStream.bufferedReader().readText().trim()
        if (process.waitFor() != 0) throw IllegalArgumentException("no pair $pair: $output")
        return output
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    TranslationServer().start(port)
    println("Translation server on http://127.0.0.1:$port/")
}
