/*
 * Drives the app's permission prompts from the Flutter plugin listener interfaces and reports
 * states as integers, 1 for granted and 0 otherwise. checkPermissionStatus answers one type at
 * once through its callback, while requestPermissions starts system prompts for VPN, device admin
 * and Knox types on the stored activity. States known without a prompt are gathered in the shared
 * results map and delivered immediately; prompted ones come back through onActivityResult or
 * onRequestPermissionsResult and go to the latest callback given to requestPermissions.
 * setActivity must be called before requesting, since every prompt and settings screen needs the
 * activity.
 */
package app.permission

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.prinevia.deviceadmin.ZipsDeviceAdminReceiver
import com.prinevia.zdeviceevents.ZDeviceEvents
import com.prinevia.zlog.ZLog
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.atomic.AtomicReference
import q6.PolicyChecker
import x6.KnoxConfig

class PermissionManager : PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Host activity for prompts and settings screens; null until setActivity, and cleared by
     * passing null.
     */
    private var activity: Activity? = null
    /**
     * Type-to-state map shared by requestPermissions and onActivityResult, with key 0 for VPN and
     * 1 for device admin; it is emptied after each successful delivery.
     */
    private val results = HashMap<Int, Int>()
    /**
     * Callback from the latest requestPermissions call; every later result, including answers to
     * prompts started by earlier calls, goes to it.
     */
    private var resultCallback: ((Any?) -> Unit)? = null

    companion object {
        /**
         * Request codes that tie prompt answers back here; both result listeners ignore any other
         * code.
         */
        const val PERMISSION_CODE_DEVICE_ADMIN_REQUEST = 1001
        const val PERMISSION_CODE_VPN_REQUEST = 1000
        const val PERMISSION_KNOX = 1002
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * Asks the user to activate the app's device admin receiver, adding the explanation only when
     * it is non-empty; with no activity nothing is shown and no answer ever arrives.
     */
    private fun requestDeviceAdmin(context: Context, explanation: String?) {
        val componentName = ComponentName(context, ZipsDeviceAdminReceiver::class.java)
        val deviceAdmin = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        deviceAdmin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName)
        if (explanation != null && explanation.isNotEmpty()) {
            deviceAdmin.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation)
        }
        activity?.startActivityForResult(deviceAdmin, PERMISSION_CODE_DEVICE_ADMIN_REQUEST)
    }

    /**
     * Opens a settings screen for this app; any failure, including a null activity hitting the
     * non-null assertion, is logged instead of thrown.
     */
    private fun launchAction(action: String) {
        try {
            val packageName = activity!!.packageName
            val intent = Intent()
            intent.action = action
            // The notification settings take the package as an extra, and the battery
            // optimization list takes none.
            if (action == Settings.ACTION_APP_NOTIFICATION_SETTINGS) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else if (action != Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS) {
                intent.data = Uri.parse("package:$packageName")
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity!!.startActivity(intent)
        } catch (e: Exception) {
            logError("Error launching intent ${e.localizedMessage}")
        }
    }

    /**
     * Launches an explicit settings component, logging any failure such as a missing activity or
     * component.
     */
    private fun launchAdminSettings(componentName: ComponentName) {
        try {
            val intent = Intent()
            intent.component = componentName
            activity!!.startActivity(intent)
        } catch (e: Exception) {
            logError("Error launching device admin apps ${e.localizedMessage}")
        }
    }

    private fun queryVpnPermission(context: Context): Int {
        val result = AtomicReference<String>()
        ZDeviceEvents.getInstance().submit("com.prinevia.zvpn.has_vpn_permission", "") { response ->
            result.set(response)
        }
        // Reads the result right after submit returns, so this relies on the callback having run
        // synchronously; a null result yields 0.
        return if (result.get() == "true") 1 else 0
    }

    /**
     * Gives 1 when either the receiver or PolicyChecker reports admin enabled, else 0.
     */
    private fun isAdminActive(context: Context): Int {
        return if (ZipsDeviceAdminReceiver.isEnabled() || PolicyChecker.checker.isEnabled(context)) {
            1
        } else {
            0
        }
    }

    private fun isPermissionGranted(context: Context, permission: String): Int {
        return if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            1
        } else {
            0
        }
    }

    /**
     * Types 100 to 103 open battery optimization, all files access, notification and device admin
     * settings; 101 needs Android R and 102 Android O, and below those, as for any other type,
     * nothing happens and nothing is reported.
     */
    fun openPermissionSettings(type: Int, context: Context) {
        when (type) {
            100 -> {
                launchAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            }
            101 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    launchAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                }
            }
            102 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    launchAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                }
            }
            103 -> {
                launchAdminSettings(ComponentName(
                    "com.android.settings",
                    "com.android.settings.DeviceAdminSettings"
                ))
            }
        }
    }

    private fun logError(message: String) {
        ZLog.logError("ZPermissionManager $message")
    }

    // Type 0 is the VPN permission, 1 device admin, anything else a runtime permission
    fun checkPermissionStatus(
            type: Int,
            context: Context,
            callback: (permission: Int) -> Unit
    ) {
        logError("checkPermissionStatus ")
        val livePermission = when {
            type == 0 -> {
                queryVpnPermission(context)
            }
            type == 1 -> {
                isAdminActive(context)
            }
            else -> {
                // Types other than 0 and 1 are mapped by PermissionUtils to a permission name that
                // checkSelfPermission then tests.
                val permStr = PermissionUtils.toPermissionName(type)
                isPermissionGranted(context, permStr)
            }
        }
        callback.invoke(livePermission)
    }

    fun requestPermissions(
        types: List<Int>,
        context: Context,
        callback: ((Any?) -> Unit)?,
        explanation: String?
    ) {
        // The callback is stored before the activity check, so with no activity it still replaces
        // the previous one yet is never called for this request.
        resultCallback = callback
        if(activity == null) {
            return
        }
        for (type in types) {
            when (type) {
                0 -> {
                    // prepare returns null when VPN consent is already held, so state 1 is
                    // recorded without a prompt; otherwise the answer arrives in onActivityResult.
                    val intent = VpnService.prepare(context)
                    if(intent != null) {
                        activity?.startActivityForResult(intent, PERMISSION_CODE_VPN_REQUEST)
                    }
                    else {
                        results[0] = 1
                    }
                }
                2 -> {
                    // The Knox request is skipped unless both PolicyChecker and KnoxConfig report
                    // enabled, and a skipped type adds nothing to any result.
                    if(!PolicyChecker.checker.isEnabled(context) ||
                            !KnoxConfig.Settings.instance.isEnabled()) {
                        continue
                    }
                    val permissions: Collection<String> = PermissionUtils.getKnoxPermissions(context)
                    ActivityCompat.requestPermissions(
                        activity!!, permissions.toTypedArray(),
                        PERMISSION_KNOX
                    )
                }
                1 -> {
                    // An already active admin is recorded as 1 now; otherwise the prompt's answer
                    // comes later through onActivityResult.
                    val permissionState = isAdminActive(context)
                    if(permissionState != 1) {
                        requestDeviceAdmin(context, explanation)
                    }
                    else if(permissionState == 1) {
                        results[1] = permissionState
                    }
                }
            }
        }
        // States known without prompts go out together now: for types [0, 1] with VPN consent held
        // and admin active the callback gets {0=1, 1=1}, but if only admin is active it gets {1=1}
        // now and {0=...} later.
        if (results.isNotEmpty()) {
            resultCallback?.invoke(results)
            results.clear()
        }
    }

    /**
     * PERMISSION_DENIED (-1) maps to 0 and every other result, such as PERMISSION_GRANTED (0),
     * maps to 1.
     */
    private fun toPermissionState(result: Int): Int {
        return if(result == PackageManager.PERMISSION_DENIED) {
            0
        } else {
            1
        }
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        logError("onRequestPermissionsResult() ")
        when(code) {
            PERMISSION_KNOX -> {
                // Knox answers use a fresh map instead of results, reporting type 2 only if the
                // mock Knox permission is among the answered permissions; otherwise an empty map
                // is delivered.
                val result = HashMap<Int, Int>()
                for((index, element) in permissions.withIndex()) {
                    if(element == "prinevia.mock.permission.knox") {
                        result[2] = toPermissionState(grantResults[index])
                    }
                }
                try {
                    resultCallback?.invoke(result)
                }
                catch (e: java.lang.Exception) {
                    e.localizedMessage?.let { logError(it) }
                }
                // Returning true marks the code as handled here; every other code returns false.
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?): Boolean {
        logError("Result code: $requestCode")
        // Only this manager's prompts are answered, with the state queried again whatever the
        // result code, so a declined prompt answers 0; other requests' results return false.
        when (requestCode) {
            PERMISSION_CODE_VPN_REQUEST, PERMISSION_CODE_DEVICE_ADMIN_REQUEST -> {
                // Without an activity no state can be queried, so the answer falls through to
                // false and nothing is delivered.
                if(activity != null) {
                    when (requestCode) {
                        PERMISSION_CODE_VPN_REQUEST -> {
                            // The VPN state is queried again instead of trusting the result code.
                            results[0] = queryVpnPermission(activity!!)
                        }
                        PERMISSION_CODE_DEVICE_ADMIN_REQUEST -> {
                            results[1] = isAdminActive(activity!!)
                        }
                    }
                    try {
                        resultCallback?.invoke(results)
                        // If the callback throws, this clear is skipped and the entries stay in
                        // results for the next delivery.
                        results.clear()
                    } catch (e: java.lang.Exception) {
                        e.localizedMessage?.let { logError(it) }
                    }
                    return true
                }
            }
        }
        return false
   }
}
