/*
 * Acts as the static entry point for translation: it stores API credentials, launches the camera
 * activity, and turns screenshot watching on or off. initialize fills the key fields and the flag
 * that hasInitialized reports. One launch method starts the camera for a result; the other passes
 * a screenshot path and id in a new task. enableScreenShotTranslate configures the shared
 * ScreenshotObserver, registering or unregistering its internal and external image observers.
 */
package com.cylerex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.annotation.Keep
import app.floatwindow.FloatWindowManager
import app.floatwindow.OverlayLauncher
import app.floatwindow.screenshot.ScreenshotObserver
import app.floatwindow.util.logEvent
import com.cylerex.translate.activity.CameraActivity

@Keep
object TranslationController {
    /**
     * Intent extra keys under which startTranslateFromUri passes the screenshot path and id to the
     * camera activity.
     */
    const val SCREENSHOT_PATH = "screenshot_path"
    const val SCREENSHOT_ID = "screenshot_id"

    /*Server key*/
    var serverAppKey: String? = null
    var serverAppSecret: String? = null

    var googleKey: String? = null
    var microsoftKey: String? = null

    /**
     * Becomes true on the first initialize call and is never reset here.
     */
    private var initialized = false

    @JvmStatic
    @JvmOverloads
    fun initialize(
        serverAppKey: String, serverAppSecret: String, googleKey: String? = null,
        microsoftKey: String? = null
    ) {
        // Every call overwrites all four keys, so omitting googleKey or microsoftKey sets it back
        // to null.
        this.initialized = true
        this.serverAppKey = serverAppKey
        this.serverAppSecret = serverAppSecret
        this.googleKey = googleKey
        this.microsoftKey = microsoftKey
    }

    fun hasInitialized(): Boolean {
        return this.initialized
    }

    /**
     * Starts Translation Camera Collection inside Activity
     *
     * @param context      Context
     * @param requestCode  Code for activity result
     */
    @JvmStatic
    @JvmOverloads
    fun startCameraCollection(context: Activity, requestCode: Int = 0) {
        context.startActivityForResult(Intent(context, CameraActivity::class.java), requestCode)
        logEvent("PT_enter")
    }

    /**
     * Starts Translation Camera Collection for a screenshot in a new task
     *
     * @param context         Context
     * @param screenShotPath  screenShotPath
     * @param id              screenShotId
     */
    @JvmStatic
    fun startTranslateFromUri(context: Context, screenShotPath: String, id: Long) {
        val intent = Intent(context, CameraActivity::class.java)
        intent.putExtra(SCREENSHOT_PATH, screenShotPath)
        intent.putExtra(SCREENSHOT_ID, id)
        // The new task flag lets a non-Activity context, such as an application context, start the
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Starts or stops watching the media store for new screenshots
     */
    @JvmStatic
    fun enableScreenShotTranslate(enable: Boolean) {
        // An enable first disables, so observers that an earlier enable stored are unregistered.
        if (enable) {
            enableScreenShotTranslate(false)
            // The non-null assertion throws if getInstance returns null, and the main-thread check
            // runs before any observer field is changed.
            val observer = ScreenshotObserver.getInstance(FloatWindowManager.appContext)!!
            ScreenshotObserver.assertMainThread()
            // startTime holds the enable time until a disable resets it to 0, and each enable
            // installs a fresh OverlayLauncher as listener.
            observer.startTime = System.currentTimeMillis()
            observer.listener = OverlayLauncher(observer.context)
            observer.internalObserver = observer.MediaObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, observer.handler)
            observer.externalObserver = observer.MediaObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, observer.handler)
            observer.context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, observer.internalObserver)
            observer.context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer.externalObserver)
        } else {
            val observer = ScreenshotObserver.getInstance(FloatWindowManager.appContext)!!
            ScreenshotObserver.assertMainThread()
            // The null checks make repeated disables harmless; an exception from unregistering is
            // printed and the field is still cleared, so the next enable starts fresh.
            if (observer.internalObserver != null) {
                try {
                    observer.context.contentResolver.unregisterContentObserver(observer.internalObserver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                observer.internalObserver = null
            }
            if (observer.externalObserver != null) {
                try {
                    observer.context.contentResolver.unregisterContentObserver(observer.externalObserver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                observer.externalObserver = null
            }
            observer.startTime = 0
        }
    }
}
