package app.floatwindow.model

/**
 * Size of the picture that OCR reads and its rotation in degrees (0, 90, 180 or 270).
 */
data class ImageInfo(val width: Int, val height: Int, val rotation: Int)
