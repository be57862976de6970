/*
 * Stand-in for the vision library's text recognizer (see FirebaseVision.kt): it hands the bitmap
 * to Debian's tesseract-ocr off the main thread and groups the words of its TSV output into
 * blocks, each with its text, bounding box and four corner points.
 */
package com.google.firebase.ml.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import java.io.File

class FirebaseVisionText(val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val cornerPoints: Array<Point>?)
}

class FirebaseVisionTextRecognizer {
    fun processImage(image: FirebaseVisionImage): Task<FirebaseVisionText> {
        val source = TaskCompletionSource<FirebaseVisionText>()
        Thread {
            try {
                source.setResult(FirebaseVisionText(read(image.bitmap)))
            } catch (e: Exception) {
                source.setException(e)
            }
        }.start()
        return source.task
    }

    private fun read(bitmap: Bitmap): List<FirebaseVisionText.TextBlock> {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "-", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = process.inputStream.bufferedReader().readLines()
            if (process.waitFor() != 0) throw IllegalStateException("tesseract failed")
            // level page block paragraph line word left top width height conf text
            val words = rows.drop(1).map { it.split('\t') }
                .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            return words.groupBy { it[2] }.values.map { blockWords ->
                val box = Rect()
                blockWords.forEach { w ->
                    val (left, top, width, height) = w.subList(6, 10).map(String::toInt)
                    box.union(left, top, left + width, top + height)
                }
                FirebaseVisionText.TextBlock(blockWords.joinToString(" ") { it[11] }, box, arrayOf(
                    Point(box.left, box.top), Point(box.right, box.top),
                    Point(box.right, box.bottom), Point(box.left, box.bottom)))
            }
        } finally {
            png.delete()
        }
    }
}
