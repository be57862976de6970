/*
 * Holds floating windows by tag in one shared map, plus a builder whose fields configure a window.
 * FloatWindowView reads its view, size, start position, edge margins, animation, listener and
 * callback.
 */
package app.floatwindow.widget.window

import android.animation.TimeInterpolator
import android.content.Context
import android.view.View

object FloatWindowRegistry {
    const val DEFAULT_TAG = "default_float_window_tag"

    @JvmField
    var windows: HashMap<String, FloatWindow> = HashMap()

    class Builder(val context: Context) {
        var view: View? = null
        var width = 0
        var height = 0
        var x = 0
        var y = 0
        // FloatWindowView slides to an edge on release only when this is 3.
        var moveType = 0
        var slideLeftMargin = 0
        var slideRightMargin = 0
        var duration = 0L
        var interpolator: TimeInterpolator? = null
        var windowListener: WindowListener? = null
        var callback: FloatWindowCallback? = null
        var desktopShow = false
        var tag = DEFAULT_TAG
    }
}
