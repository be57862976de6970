/*
 * Contract for turning an OCR engine's result and translations into an overlay bitmap or null.
 */
package app.overlay

import android.graphics.Bitmap
import app.translate.flow.OcrEngine

interface OverlayRenderer {
    suspend fun render(
        ocrEngine: OcrEngine,
        translations: List<String>,
    ): Bitmap?
}
