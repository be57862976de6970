/*
 * Holds the context, OCR engine and overlay renderer that the translate flows share.
 */
package app.translate.flow

import android.content.Context
import app.overlay.AndroidOverlayRenderer
import app.overlay.OverlayRenderer

class TranslateManager(val context: Context) {
    val ocrService: OcrEngine = OcrRecognizer(context)
    val renderer: OverlayRenderer = AndroidOverlayRenderer(context)
}
