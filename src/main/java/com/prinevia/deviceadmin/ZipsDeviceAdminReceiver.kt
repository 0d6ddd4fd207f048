/*
 * Receives device-admin lifecycle callbacks, logs each one, and records in a process-wide flag
 * whether admin is currently enabled. Enabling also starts Knox license activation before handing
 * control to the base receiver.
 */
package com.prinevia.deviceadmin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.prinevia.zlog.ZLog
import knox.KnoxLicenseManager

class ZipsDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {

        /**
         * Shared by all receiver instances; it starts false in each new process and is changed
         * only by onEnabled and onDisabled.
         */
        private var enabled = false

        fun isEnabled(): Boolean {
            return enabled
        }
    }

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        ZLog.logError("ZipsDeviceAdminReceiver", "type", "onDisableRequested")
        return ""
    }

    override fun onDisabled(context: Context, intent: Intent) {
        ZLog.logError("ZipsDeviceAdminReceiver", "type", "onDisabled")
        enabled = false
        super.onDisabled(context, intent)
    }

    override fun onEnabled(context: Context, intent: Intent) {
        ZLog.logError("ZipsDeviceAdminReceiver", "type", "onEnabled")
        enabled = true

        // ACTIVATE KNOX LICENSE UI
        ZLog.logError("ACTIVATE KNOX LICENSE UI")
        // This runs after the flag is set, so isEnabled already reports true while activation
        // proceeds.
        KnoxLicenseManager.Activator.activate()

        super.onEnabled(context, intent)
    }
}
