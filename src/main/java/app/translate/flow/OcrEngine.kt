package app.translate.flow

import android.graphics.Bitmap
import app.floatwindow.model.ImageInfo
import result.OcrResult

/**
 * A stateful engine: the source is set before recognize, and getResult returns the last stored
 * result or null.
 */
interface OcrEngine {

    /**
     * set the bitmap source and image meta
     */
    fun setSource(bitmap: Bitmap, metadata: ImageInfo)

    fun getMetadata():ImageInfo?

    /**
     * recognize the words from bitmap
     */
    suspend fun recognize(language: String): OcrResult

    /**
     * get the exist [OcrResult]
     */
    fun getResult():OcrResult?

}
