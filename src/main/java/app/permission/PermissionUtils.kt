package app.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object PermissionUtils {
    /**
     * Permissions in the app manifest with this prefix count as Knox permissions.
     */
    private const val KNOX_PERMISSION_PREFIX = "com.samsung.android.knox.permission."
    private const val MOCK_KNOX_PERMISSION = "prinevia.mock.permission.knox"

    // Runtime permission types: 2 Knox, 3 notifications, 4 SMS, 5 phone state
    fun toPermissionName(type: Int): String {
        // Other types give an empty string rather than throwing, so callers must check for it.
        return when (type) {
            2 -> MOCK_KNOX_PERMISSION
            3 -> Manifest.permission.POST_NOTIFICATIONS
            4 -> Manifest.permission.RECEIVE_SMS
            5 -> Manifest.permission.READ_PHONE_STATE
            else -> ""
        }
    }

    /**
     * The Knox permissions that the app's manifest requests, and the mock one that stands for them
     * in the result.
     */
    fun getKnoxPermissions(context: Context): Collection<String> {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        // requestedPermissions is null when the manifest requests no permissions.
        val requested = info.requestedPermissions ?: emptyArray()
        // The mock name is always last. With no Knox permission requested, it is the only entry.
        return requested.filter { it.startsWith(KNOX_PERMISSION_PREFIX) } + MOCK_KNOX_PERMISSION
    }
}
