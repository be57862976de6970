/*
 * Places the translate fragment on first creation and, if any listed permission is not yet
 * granted, shows the rationale dialog. Its confirm callback dismisses the dialog and requests
 * every listed permission in one call.
 */
package com.cylerex.translate.activity

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.permission.PermissionList
import app.ui.dialog.DiskUsageDialog

/**
 * The translate screen: hosts CameraFragment and asks for the permissions of PermissionList,
 * with DiskUsageDialog as the rationale.
 */
class CameraActivity : AppCompatActivity(), DiskUsageDialog.ConfirmListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores both the fragment and the dialog, so
        // adding them again would duplicate them.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, CameraFragment())
                .commit()
            if (PermissionList.permissions.any {
                    ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
                }) {
                DiskUsageDialog().show(supportFragmentManager, PERMISSION_DIALOG)
            }
        }
    }

    override fun onConfirm() {
        (supportFragmentManager.findFragmentByTag(PERMISSION_DIALOG) as? DiskUsageDialog)?.dismiss()
        ActivityCompat.requestPermissions(this, PermissionList.permissions, REQUEST_PERMISSIONS)
    }

    companion object {
        const val PERMISSION_DIALOG = "permission_dialog"
        const val REQUEST_PERMISSIONS = 1
    }
}
