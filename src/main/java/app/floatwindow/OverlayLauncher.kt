/*
 * Shows a tap overlay for a reported screenshot. On the first call it builds a floating window,
 * registers it in FloatWindowRegistry under the builder's tag, and stores it in
 * FloatWindowManager. On every call it rebinds the click handler. A tap starts translation of that
 * call's image, hides the window and logs an event. The window is then made visible, which fires
 * onShow and starts the five-second auto-hide timer.
 */
package app.floatwindow

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.BounceInterpolator
import app.floatwindow.screenshot.ScreenshotObserver
import app.floatwindow.util.getScreenHeight
import app.floatwindow.util.getScreenWidth
import app.floatwindow.util.logEvent
import app.floatwindow.widget.window.FloatWindowRegistry
import app.floatwindow.widget.window.FloatWindowView
import com.photo.translation.R
import com.cylerex.TranslationController

class OverlayLauncher(val context: Context) : ScreenshotObserver.Listener {

    override fun showOverlay(imgPath: String, imgId: Long) {
        if (FloatWindowManager.floatWindow == null) {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_tap_overlay_view, null, false)
            val builder = FloatWindowRegistry.Builder(context)
            builder.view = view
            // Width and height both come from the screen width, so the window is square. Placing x
            // at 80% puts its right edge at the screen edge. For example, on a 1080-wide screen
            // the window is 216 px square at x = 864, and 864 + 216 = 1080.
            builder.width = (builder.context.getScreenWidth() * 0.2f).toInt()
            builder.height = (builder.context.getScreenWidth() * 0.2f).toInt()
            builder.x = (builder.context.getScreenWidth() * 0.8f).toInt()
            builder.y = (builder.context.getScreenHeight() * 0.3f).toInt()
            builder.moveType = 3
            builder.slideLeftMargin = 10
            builder.slideRightMargin = 10
            builder.duration = 500L
            builder.interpolator = BounceInterpolator()
            builder.windowListener = FloatWindowManager.windowListener
            builder.callback = FloatWindowManager.callback
            builder.desktopShow = true

            // register the new window under the builder's tag
            if (FloatWindowRegistry.windows == null) {
                FloatWindowRegistry.windows = HashMap()
            }
            // A tag that is already present makes this throw rather than replace the window
            // registered under it.
            if (FloatWindowRegistry.windows.containsKey(builder.tag)) {
                throw IllegalArgumentException("FloatWindow of this tag has been added, Please set a new tag for the new FloatWindow")
            }
            if (builder.view == null) {
                throw IllegalArgumentException("View has not been set!")
            }
            val window = FloatWindowView(builder)
            FloatWindowRegistry.windows.put(builder.tag, window)
            FloatWindowManager.floatWindow = window
        }

        //set click event
        FloatWindowManager.floatWindow?.run {
            // A new listener is built on every call so that it captures this call's imgPath and
            // imgId. It replaces the listener set for an earlier screenshot.
            val listener = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    TranslationController.startTranslateFromUri(context, imgPath, imgId)
                    FloatWindowManager.floatWindow?.hide()
                    logEvent("PT_screen_shot_click")
                }

            }
            (this as FloatWindowView).builder.view?.setOnClickListener(listener)
        }

        Log.d("cjslog", "show")
        // the first show sets up the floating view, later ones only make it visible again
        (FloatWindowManager.floatWindow as FloatWindowView?)?.run {
            if (firstShow) {
                floatView.init()
                firstShow = false
                showing = true
            } else {
                // Returning here skips onShow, so a repeated show while the window is visible does
                // not restart the hide timer.
                if (showing) {
                    return
                }
                view.visibility = View.VISIBLE
                showing = true
            }
            builder.windowListener?.onShow()
        }
    }
}
