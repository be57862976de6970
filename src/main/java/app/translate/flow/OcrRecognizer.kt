/*
 * Runs on-device text recognition over a bitmap and keeps the last result. A caller must call
 * setSource before recognize, because the bitmap is a lateinit field. recognize rotates the bitmap
 * by the stored rotation and suspends in processImage until one of the two listener classes
 * resumes it. It then turns the detected blocks into an OcrResult, which it also stores for
 * getResult. Both an empty detection and a detector failure come out of recognize as thrown
 * exceptions.
 */
package app.translate.flow

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import app.floatwindow.model.ImageInfo
import error.OcrException
import result.OcrResult
import result.TextBlock
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.photo.translation.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class OcrRecognizer(private val context:Context) : OcrEngine {

    private lateinit var bitmap: Bitmap
    private var metadata: ImageInfo? = null
    private var result:OcrResult? = null

    override fun getMetadata(): ImageInfo? {
        return metadata
    }

    override fun setSource(bitmap: Bitmap, metadata: ImageInfo) {
        this.bitmap = bitmap
        this.metadata = metadata
    }

    override fun getResult(): OcrResult? {
        return this.result
    }

    override suspend fun recognize(language: String): OcrResult {
        // The stored rotation in degrees is divided by 90 to pick a Firebase rotation constant, so
        // 270 gives 3, which is ROTATION_270. A null metadata or a null rotation gives 0. Only the
        // rotation of this metadata object is used below.
        val metadata = FirebaseVisionImageMetadata.Builder()
            .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
            .setWidth(bitmap.width)
            .setHeight(bitmap.height)
            .setRotation(this.metadata?.rotation?.div(90) ?: 0)
            .build()
        val matrix = Matrix()
        // Maps the constant back to degrees. Any other value falls to 0, such as a stored 45,
        // whose division gives 0.
        val degrees = when(metadata.rotation)  {
            FirebaseVisionImageMetadata.ROTATION_270 -> 270
            FirebaseVisionImageMetadata.ROTATION_180 -> 180
            FirebaseVisionImageMetadata.ROTATION_90 -> 90
            else -> 0
        }
        matrix.postRotate(degrees.toFloat() )
        // Recognition runs on the rotated bitmap, so the boxes and corner points it reports are in
        // rotated coordinates.
        val img = FirebaseVisionImage.fromBitmap(Bitmap.createBitmap(bitmap, 0,0,bitmap.width,
            bitmap.height,matrix,true))
        val visionText = processImage(img)
        val blocks = mutableListOf<TextBlock>()
        visionText.textBlocks.forEach {
            val rect = it.boundingBox
            val points = it.cornerPoints
            // Blocks with no bounding box or no corner points are dropped instead of failing the
            // whole result.
            if(rect != null && points != null) {
                blocks.add(TextBlock(it.text,rect,points))
            }
        }
        result = OcrResult(blocks)
        return result!!
    }

    /**
     * Turns the task callbacks into a suspension: the coroutine stays suspended until the success
     * or failure listener resumes it.
     */
    private suspend fun processImage(image: FirebaseVisionImage) = suspendCoroutine<FirebaseVisionText> {
            val detector = FirebaseVision.getInstance().onDeviceTextRecognizer
            detector.processImage(image)
                .addOnSuccessListener(SuccessListener(it, this, image))
                .addOnFailureListener(FailureListener(it))
        }

    internal class SuccessListener(private val continuation: Continuation<FirebaseVisionText>,
                                            private val recognizer: OcrRecognizer,
                                            image: FirebaseVisionImage?) :
        OnSuccessListener<FirebaseVisionText> {
        override fun onSuccess(firebaseVisionText: FirebaseVisionText) {
            // A successful run with no text blocks is turned into an OcrException with a localized
            // message, so the caller never gets an empty detection as a result.
            if(firebaseVisionText.textBlocks.isEmpty()) {
                Log.d("ocr_translate","success with no content")
                continuation.resumeWithException(OcrException(recognizer.context.
                getString(R.string.no_content_identified)))
                return
            }
            Log.d("ocr_translate","success with text blocks, size:${firebaseVisionText.textBlocks.size}")
            continuation.resume(firebaseVisionText)
        }

    }

    internal class FailureListener(private val continuation: Continuation<FirebaseVisionText>) :
        OnFailureListener {
        override fun onFailure(exception: Exception) {
            Log.d("ocr_translate","detect vision image fail",exception)
            continuation.resumeWithException(exception)
        }

    }
}
