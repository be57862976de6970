/*
 * Shows a builder-configured view in an app-overlay window and moves it by touch. FloatView turns
 * the builder's size and position into layout params, and init() must run first. It checks the
 * overlay permission, attaches the touch listener and adds the view, reporting the outcome to the
 * callback. Touches below the system slop count as a tap. Past the slop, each move shifts params
 * and pushes them to the window manager, and release can animate x toward an edge through the same
 * moveTo.
 */
package app.floatwindow.widget.window

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import app.floatwindow.util.getScreenWidth

/**
 * A view in its own overlay window: dragged by touch, slid to the nearer side edge on release
 * (moveType 3), hidden by hide().
 */
class FloatWindowView(val builder: FloatWindowRegistry.Builder) : FloatWindow {
    var firstShow = true
    var showing = false
    /**
     * Throws when the builder has no view.
     */
    val view: View get() = builder.view!!
    val floatView = FloatView()

    override fun hide() {
        view.visibility = View.GONE
        showing = false
        builder.windowListener?.onHide()
    }

    inner class FloatView : View.OnTouchListener {
        private val windowManager = builder.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        /**
         * START or TOP gravity makes x and y offsets from the screen's top-left, and not focusable
         * lets key input reach the window behind.
         */
        val params = WindowManager.LayoutParams(
            builder.width, builder.height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.START or Gravity.TOP
            x = builder.x
            y = builder.y
        }
        private var lastX = 0f
        private var lastY = 0f
        private var dragged = false

        fun init() {
            if (!Settings.canDrawOverlays(builder.context)) {
                builder.callback?.onFail()
                return
            }
            view.setOnTouchListener(this)
            windowManager.addView(view, params)
            builder.callback?.onSuccess()
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                    dragged = false
                    v.isPressed = true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - lastX
                    val dy = event.rawY - lastY
                    // Until the slop is passed, lastX and lastY stay at the down point, so small
                    // moves add up. With a slop of 8, a finger at (3,4) and then (6,8) from that
                    // point measures 5 and then 10, and only the second starts a drag.
                    if (!dragged && Math.hypot(dx.toDouble(), dy.toDouble()) < ViewConfiguration.get(v.context).scaledTouchSlop) {
                        return true
                    }
                    dragged = true
                    v.isPressed = false
                    lastX = event.rawX
                    lastY = event.rawY
                    // dx and dy are measured from the previous event, so the window follows the
                    // finger.
                    moveTo(params.x + dx.toInt(), params.y + dy.toInt())
                    builder.windowListener?.onMove(params.x, params.y)
                }
                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    if (!dragged) {
                        // onTouch consumes every event, so a tap reaches the click listener only
                        // through this call.
                        v.performClick()
                    } else if (builder.moveType == 3) {
                        slideToEdge()
                    }
                }
                MotionEvent.ACTION_CANCEL -> v.isPressed = false
            }
            return true
        }

        private fun moveTo(x: Int, y: Int) {
            params.x = x
            params.y = y
            windowManager.updateViewLayout(view, params)
        }

        private fun slideToEdge() {
            val screenWidth = builder.context.getScreenWidth()
            // Compares the window's centre with the screen's. With a screen width of 1080 and a
            // window width of 200, x 300 gives a centre of 400, which is under 540, so the window
            // slides to the left margin. x 500 gives 600 and slides to 880 minus the right margin.
            val target = if (params.x + builder.width / 2 < screenWidth / 2) builder.slideLeftMargin
            else screenWidth - builder.width - builder.slideRightMargin
            ValueAnimator.ofInt(params.x, target).apply {
                duration = builder.duration
                builder.interpolator?.let { interpolator = it }
                addUpdateListener { moveTo(it.animatedValue as Int, params.y) }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        builder.windowListener?.onMoveAnimStart()
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        builder.windowListener?.onMoveAnimEnd()
                    }
                })
                start()
            }
        }
    }
}
