/*
 * Contracts for a floating window: hiding it, reporting whether it was shown, and its movement and
 * visibility events.
 */
package app.floatwindow.widget.window

interface FloatWindow {
    fun hide()
}

interface FloatWindowCallback {
    fun onSuccess()
    fun onFail()
}

interface WindowListener {
    fun onBackToDesktop()
    fun onMoveAnimStart()
    fun onMoveAnimEnd()
    fun onMove(x: Int, y: Int)
    fun onShow()
    fun onHide()
}
