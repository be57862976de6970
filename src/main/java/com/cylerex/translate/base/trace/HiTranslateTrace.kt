package com.cylerex.translate.base.trace

import android.util.Log

/**
 * The app's event trace. With no analytics service here, each event goes to the Android log.
 */
object HiTranslateTrace {
    const val TAG = "HiTranslateTrace"

    @JvmStatic
    fun logEvent(eventName: String, eventParam: String?, eventParam2: String?) {
        Log.i(TAG, "$eventName param:$eventParam param2:$eventParam2")
    }
}
