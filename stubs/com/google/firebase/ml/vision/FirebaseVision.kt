/*
 * Stand-in for the on-device vision library that OcrRecognizer calls, which no registry here
 * serves: the members it calls, reading text for real with Debian's tesseract-ocr.
 */
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer

class FirebaseVision private constructor() {
    val onDeviceTextRecognizer = FirebaseVisionTextRecognizer()

    companion object {
        private val instance = FirebaseVision()

        @JvmStatic
        fun getInstance() = instance
    }
}
