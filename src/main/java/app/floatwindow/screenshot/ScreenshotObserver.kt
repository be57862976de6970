/*
 * Turns media-store change callbacks into screenshot events. Each MediaObserver forwards its
 * change to handleNewestImage, which reads only the newest row of the changed URI. It passes that
 * row's path and id to the listener only when the path mentions a screenshot and its time is not
 * before startTime. Callbacks run on the main-looper handler, and one shared instance, built on
 * the application context, is kept in the companion.
 */
package app.floatwindow.screenshot

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Watches the media store (registered by TranslationController.enableScreenShotTranslate) and
 * hands each screenshot taken after startTime to its listener.
 */
class ScreenshotObserver private constructor(val context: Context) {
    /**
     * Milliseconds, compared with the row's time; rows older than this are ignored.
     */
    var startTime = 0L
    var internalObserver: MediaObserver? = null
    var externalObserver: MediaObserver? = null
    var listener: Listener? = null
    val handler = Handler(Looper.getMainLooper())

    inner class MediaObserver(private val uri: Uri, handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            handleNewestImage(uri)
        }
    }

    private fun handleNewestImage(uri: Uri) {
        // The column order sets the cursor indices below: 0 path, 1 id, 2 date taken, 3 date
        // added.
        val projection = arrayOf(
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATE_ADDED
        )
        context.contentResolver.query(uri, projection, null, null,
            MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")?.use { cursor ->
            if (!cursor.moveToFirst()) return
            val path = cursor.getString(0) ?: return
            // DATE_TAKEN is in milliseconds, DATE_ADDED in seconds
            val time = cursor.getLong(2).takeIf { it > 0 } ?: (cursor.getLong(3) * 1000)
            // Example: a DATE_TAKEN of 0 falls back to a DATE_ADDED of 5, giving 5000 ms. The path
            // match ignores case, so both Screenshot_1.png and screenshot.png pass.
            if (time >= startTime && path.lowercase().contains("screenshot")) {
                listener?.showOverlay(path, cursor.getLong(1))
            }
        }
    }

    interface Listener {
        fun showOverlay(imgPath: String, imgId: Long)
    }

    companion object {
        @Volatile
        var mInstance: ScreenshotObserver? = null

        /**
         * Double-checked locking on the class with the volatile field, so concurrent first calls
         * build only one instance.
         */
        fun getInstance(context: Context): ScreenshotObserver? {
            if (mInstance == null) {
                synchronized(ScreenshotObserver::class.java) {
                    if (mInstance == null) {
                        mInstance = ScreenshotObserver(context.applicationContext)
                    }
                }
            }
            return mInstance
        }

        fun assertMainThread() {
            check(Looper.myLooper() == Looper.getMainLooper()) { "Call on the main thread" }
        }
    }
}
