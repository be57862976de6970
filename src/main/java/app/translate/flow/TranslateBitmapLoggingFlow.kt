/*
 * Runs recognition for the source language through the manager's OCR service, translates the block
 * texts via HiTranslator and renders the translations into a bitmap emitted to a LiveData scope.
 * Unlike the flow that reads a stored result, recognition happens inside the try. Its failures are
 * therefore logged under the applog tag and emitted as failure results too.
 */
package app.translate.flow

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.LiveDataScope
import com.google.protobuf.LazyStringArrayList
import com.photo.translation.R
import com.cylerex.translate.network.HiTranslator
import error.OcrException

class TranslateBitmapLoggingFlow(private val manager: TranslateManager,
                                 private val from: String,
                                 private val to: String) {
    suspend operator fun invoke(emitter: LiveDataScope<Result<Bitmap>>) {
        try {
            val ocrResult = manager.ocrService.recognize(from)
            val texts = LazyStringArrayList()
            for (block in ocrResult.blocks) {
                texts.add(block.text)
            }
            val response = HiTranslator.getInstance().postTranslate(from, to, texts)
            val result = response?.result ?: throw OcrException(manager.context.getString(R.string.translate_fail))
            val translations = result.translations ?: throw OcrException(manager.context.getString(R.string.translate_fail))
            // An empty translation list is reported with its own message rather than the generic
            // translate failure.
            if(translations.isEmpty()){
                throw OcrException(manager.context.getString(R.string.no_trans_for_ocr))
            }
            // The renderer receives the OCR service together with the translations; a null bitmap
            // is turned into an exception.
            val output = manager.renderer.render(manager.ocrService, translations)
                ?: throw OcrException(manager.context.getString(R.string.generate_bitmap_fail))
            emitter.emit(Result.success(output))
        } catch (e: Exception) {
            Log.d("applog", "e:",e)
            emitter.emit(Result.failure(e))
        }
    }
}
