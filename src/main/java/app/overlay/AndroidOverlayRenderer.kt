/*
 * Draws translated text onto a transparent bitmap the size of the source image, then rotates the
 * result. render runs on the main thread. It takes the OCR result and image metadata from the
 * engine, passes them to drawTranslatedText, and turns the returned bitmap by the negative of the
 * metadata rotation. drawTranslatedText pairs each OCR block with the translation at the same
 * index and paints it as a white-backed text view inside that block's bounding box.
 */
package app.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import app.floatwindow.FloatWindowManager
import app.floatwindow.model.ImageInfo
import app.translate.flow.OcrEngine
import result.OcrResult
import com.photo.translation.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidOverlayRenderer(val context: Context) : OverlayRenderer {
    override suspend fun render(ocrEngine: OcrEngine, translations: List<String>): Bitmap? {
        return withContext(Dispatchers.Main) {
            // If either the result or the metadata is missing, rendering ends with null before any
            // bitmap is created; the main dispatcher is used because drawTranslatedText inflates
            // and draws views.
            val result = ocrEngine.getResult() ?: return@withContext null
            val metadata = ocrEngine.getMetadata() ?: return@withContext null

            val finalBitmap = drawTranslatedText(result, metadata, translations)

            // Rotate the overlay back against the image rotation
            val steps = ocrEngine.getMetadata()?.rotation?.div(90) ?: 0
            // The rotation is mapped in quarter turns to a negative angle, e.g. rotation 90 gives
            // steps 1 and degree -90; any steps other than 1 to 3, including a missing rotation,
            // leave the bitmap unrotated.
            val degree = when (steps) {
                1 -> -90
                2 -> -180
                3 -> -270
                else -> 0
            }

            // With a rotation matrix, createBitmap returns a new bitmap whose width and height
            // swap for -90 and -270, and filter true smooths the transformed pixels.
            Bitmap.createBitmap(
                finalBitmap,
                0,
                0,
                finalBitmap.width,
                finalBitmap.height,
                Matrix().apply { postRotate(degree.toFloat()) },
                true
            )
        }
    }



    fun drawTranslatedText(
        result: OcrResult,
        metadata: ImageInfo,
        textList: List<String>,
    ): Bitmap {
        // The canvas matches the image size, and clearing it leaves every pixel outside the drawn
        // blocks fully transparent.
        val outputBitmap = Bitmap.createBitmap(
            metadata.width, metadata.height, Bitmap.Config.ARGB_8888
        )
        outputBitmap.setHasAlpha(true)
        val outputCanvas = Canvas(outputBitmap)
        outputCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val rectPaint = Paint().apply {
            color = Color.WHITE
        }

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            density = FloatWindowManager.appContext.resources.displayMetrics.density
            color = Color.BLACK
            textAlign = Paint.Align.LEFT
        }

        val blocks = result.blocks
        for (idx in blocks.indices) {
            val boundingBox = blocks[idx].boundingBox
            // getOrNull skips any block that has no translation at the same index, and
            // translations beyond the block count are never drawn.
            textList.getOrNull(idx)?.let {
                // Render the translation through a text view sized to the block
                val textView =
                    LayoutInflater.from(context).inflate(R.layout.layout_text, null) as AppCompatTextView
                val l = boundingBox.left
                val t = boundingBox.top
                val r = boundingBox.right
                val b = boundingBox.bottom
                textView.layout(l, t, r, b)
                textView.width = boundingBox.width()
                textView.height = boundingBox.height()
                textView.layoutParams = ViewGroup.LayoutParams(boundingBox.width(), boundingBox.height())
                // measure(0, 0) passes unspecified measure specs; the view is then drawn into a
                // bitmap exactly the size of the block, so text past the box is cut off.
                textView.measure(0, 0)
                textView.setBackgroundColor(Color.WHITE)
                textView.text = it
                val temp = Bitmap.createBitmap(
                    boundingBox.width(), boundingBox.height(), Bitmap.Config.ARGB_8888
                )
                val tempCanvas = Canvas(temp)
                textView.draw(tempCanvas)
                // The view draws at its own origin on temp, so temp is offset by the block's left
                // and top to land over the block.
                outputCanvas.drawBitmap(temp, l.toFloat(), t.toFloat(), null)

            }
        }
        return outputBitmap
    }

}
