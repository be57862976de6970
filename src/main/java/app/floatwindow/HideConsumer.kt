/*
 * Receives the debounced hide signal from FloatWindowManager's listener and hides the current
 * floating window if one exists.
 */
package app.floatwindow

import android.util.Log
import io.reactivex.functions.Consumer

class HideConsumer : Consumer<Boolean> {

    companion object {
        @JvmField
        val instance = HideConsumer()
    }

    override fun accept(t: Boolean?) {
        Log.d("cjslog", "on hide")
        FloatWindowManager.floatWindow?.hide()

    }
}
