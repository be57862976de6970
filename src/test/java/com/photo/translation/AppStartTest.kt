/*
 * Boots the app under Robolectric from its manifest and checks the whole start: the application
 * type and its setup, the launcher activity with its fragment, and the permission rationale. It
 * also renders the activity and the dialog into one PNG. It then confirms the dialog and checks
 * the permission request that follows.
 */
package com.photo.translation

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.floatwindow.FloatWindowManager
import app.permission.PermissionList
import app.ui.dialog.DiskUsageDialog
import com.cylerex.TranslationController
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.activity.CameraFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /** The start: the Application from the manifest, then the launcher activity; saves target/app-start.png. */
    @Test
    fun appStartsOnTheTranslateScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is TranslationApp)
        assertSame(app, FloatWindowManager.appContext)
        assertTrue(TranslationController.hasInitialized())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<CameraActivity>
        val activity = Robolectric.buildActivity(activityClass, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // Runs the main-looper work still pending, such as the fragment commit.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is CameraFragment })

        // the permission rationale shows; its button dismisses it and asks for PermissionList
        val dialog = activity.supportFragmentManager.findFragmentByTag(CameraActivity.PERMISSION_DIALOG) as DiskUsageDialog
        val decor = activity.window.decorView
        // The dialog has its own window, so it is drawn over the activity, shifted to the centre:
        // a 1080-wide screen and an 800-wide dialog give an x offset of 140.
        val png = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(png))
        dialog.requireDialog().window!!.decorView.let { it.draw(Canvas(png).apply { translate(((decor.width - it.width) / 2).toFloat(), ((decor.height - it.height) / 2).toFloat()) }) }
        // The path is relative to the working directory of the test run.
        File("target/app-start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }

        dialog.requireDialog().findViewById<android.view.View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming removed the dialog before the request was made.
        assertNull(activity.supportFragmentManager.findFragmentByTag(CameraActivity.PERMISSION_DIALOG))
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(PermissionList.permissions, request.requestedPermissions)
        assertEquals(CameraActivity.REQUEST_PERMISSIONS, request.requestCode)
    }
}
