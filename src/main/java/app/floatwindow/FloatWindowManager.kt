/*
 * Keeps the single floating window that OverlayLauncher builds, along with the listener and
 * callback objects that are handed to that window's builder. The listener pushes a value into a
 * subject whenever the window is shown, moved, or finishes its move animation. That subject is
 * debounced for five seconds on the main thread, so HideConsumer hides the window only after five
 * seconds with none of those events. The other listener events and both build callbacks only log.
 */
package app.floatwindow

import android.content.Context
import android.util.Log
import app.floatwindow.widget.window.FloatWindow
import app.floatwindow.widget.window.FloatWindowCallback
import app.floatwindow.widget.window.WindowListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object FloatWindowManager {

    /**
     * Stays null until the first OverlayLauncher.showOverlay call creates the window, so readers
     * use safe calls.
     */
    @JvmField
    var floatWindow: FloatWindow? = null
    lateinit var appContext: Context

    @JvmField
    val windowListener: WindowListener = object : WindowListener {

        private val hideSubject = PublishSubject.create<Boolean>()

        init {
            // Each event restarts the five-second timer, and only the last value gets through. For
            // example, if onShow fires at 0 s and onMove at 3 s, the hide runs at 8 s.
            hideSubject.debounce(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(HideConsumer.instance)
        }

        override fun onBackToDesktop() {
            Log.d("cjslog", "onBackToDesktop")
        }

        override fun onMoveAnimStart() {
            Log.d("cjslog", "onMoveAnimStart")
        }

        override fun onMoveAnimEnd() {
            Log.d("cjslog", "onMoveAnimEnd")
            hideSubject.onNext(true)
        }

        override fun onMove(x: Int, y: Int) {
            hideSubject.onNext(true)
        }

        override fun onShow() {
            Log.d("cjslog", "onShow")
            hideSubject.onNext(true)
        }

        override fun onHide() {
            Log.d("cjslog", "onHide")
        }

    }

    @JvmField
    val callback: FloatWindowCallback = object : FloatWindowCallback {
        override fun onSuccess() {
            Log.d("cjslog", "on success")
        }

        override fun onFail() {
            Log.d("cjslog", "on fail")
        }

    }

}
