package com.photo.translation

import android.app.Application
import app.floatwindow.FloatWindowManager
import com.cylerex.TranslationController
import com.cylerex.translate.network.HiTranslator

/**
 * The app's start: the context the floating window and renderer read, the server keys and the
 * screenshot watch.
 */
class TranslationApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FloatWindowManager.appContext = this
        TranslationController.initialize(HiTranslator.SERVER_KEY, HiTranslator.SERVER_SECRET)
        TranslationController.enableScreenShotTranslate(true)
    }
}
