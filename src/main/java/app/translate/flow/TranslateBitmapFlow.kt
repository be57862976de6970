/*
 * Turns the OCR result already held by the manager's OCR service into a translated overlay bitmap
 * and emits it to a LiveData scope. Block texts go to HiTranslator, and the translations are
 * passed with the OCR service to the renderer. Any exception inside the try becomes a failure
 * result.
 */
package app.translate.flow

import android.graphics.Bitmap
import androidx.lifecycle.LiveDataScope
import com.google.protobuf.LazyStringArrayList
import com.photo.translation.R
import com.cylerex.translate.network.HiTranslator
import error.OcrException

class TranslateBitmapFlow(private val manager: TranslateManager,
                          private val from: String,
                          private val to: String) {
    suspend operator fun invoke(emitter: LiveDataScope<Result<Bitmap>>) {
        // With no stored OCR result nothing is emitted at all, not even a failure, because this
        // return sits outside the try.
        val ocrResult = manager.ocrService.getResult() ?: return
        try {
            val texts = LazyStringArrayList()
            for (block in ocrResult.blocks) {
                texts.add(block.text)
            }
            val response = HiTranslator.getInstance().postTranslate(from, to, texts)
            val result = response?.result ?: throw OcrException(manager.context.getString(R.string.translate_fail))
            val translations = result.translations ?: throw OcrException(manager.context.getString(R.string.translate_fail))
            // An empty list gets its own message, distinct from a null response or result.
            if(translations.isEmpty()){
                throw OcrException(manager.context.getString(R.string.no_trans_for_ocr))
            }
            val output = manager.renderer.render(manager.ocrService, translations)
                ?: throw OcrException(manager.context.getString(R.string.generate_bitmap_fail))
            emitter.emit(Result.success(output))
        } catch (e: Exception) {
            e.printStackTrace()
            emitter.emit(Result.failure(e))
        }
    }
}
