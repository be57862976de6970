/*
 * Stand-in for the vision library's image types (see FirebaseVision.kt).
 */
package com.google.firebase.ml.vision.common

import android.graphics.Bitmap

class FirebaseVisionImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap) = FirebaseVisionImage(bitmap)
    }
}

class FirebaseVisionImageMetadata private constructor(
    val format: Int, val width: Int, val height: Int, val rotation: Int
) {
    class Builder {
        private var format = IMAGE_FORMAT_NV21
        private var width = 0
        private var height = 0
        private var rotation = ROTATION_0

        fun setFormat(format: Int) = apply { this.format = format }
        fun setWidth(width: Int) = apply { this.width = width }
        fun setHeight(height: Int) = apply { this.height = height }
        fun setRotation(rotation: Int) = apply { this.rotation = rotation }
        fun build() = FirebaseVisionImageMetadata(format, width, height, rotation)
    }

    companion object {
        const val IMAGE_FORMAT_NV21 = 17
        const val ROTATION_0 = 0
        const val ROTATION_90 = 1
        const val ROTATION_180 = 2
        const val ROTATION_270 = 3
    }
}
