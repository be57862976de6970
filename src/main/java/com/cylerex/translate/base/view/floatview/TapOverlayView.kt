/*
 * Repositions this floating overlay each time the device configuration changes, such as on
 * rotation. It measures the display through the window manager of FloatWindowManager.appContext
 * and derives a new x/y offset from that size. It writes the offset into the view's
 * WindowManager.LayoutParams and asks the window manager from the view's own context to lay the
 * view out again.
 */
package com.cylerex.translate.base.view.floatview

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.util.AttributeSet
import android.util.TypedValue
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import app.floatwindow.FloatWindowManager

/**
 * tap层View
 */
class TapOverlayView : ConstraintLayout {

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Expects the view to have been added to a window with WindowManager.LayoutParams, because the
     * cast below sits outside the try block.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        val point = Point()
        val windowManager = FloatWindowManager.appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(point)
        // x为屏幕宽度减100dp，y为(屏幕高度-100dp)的2/5
        val safePaddingX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, Resources.getSystem().displayMetrics)
        val safePaddingY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, Resources.getSystem().displayMetrics)
        // For a 1080 by 1920 px display at density 3, 100dp is 300 px, so x = 780 and y = (1920 -
        // 300) / 5 * 2 = 648, truncated by toInt.
        point.set((point.x - safePaddingX).toInt(), ((point.y - safePaddingY) / 5 * 2).toInt())
        val lp = layoutParams as WindowManager.LayoutParams
        lp.x = point.x
        lp.y = point.y
        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Any failure here is only printed, and the view keeps its previous position.
            wm.updateViewLayout(this, lp)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
