package permissioncontract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Contract that requests several permissions at once and returns a map of permission to
 * grant state. Returns an immediate result without launching the system dialog
 * when all requested permissions are already granted.
 */
internal class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {

    companion object {
        /**
         * Needs no Context, so callers can build the request intent directly.
         */
        fun createIntent(input: Array<String>): Intent =
            Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, input)
    }

    override fun createIntent(context: Context, input: Array<String>): Intent = Companion.createIntent(input)

    /**
     * If no permissions are requested, or all of them are already granted, returns an
     * immediate result; otherwise returns null.
     */
    override fun getSynchronousResult(
        context: Context,
        input: Array<String>,
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request resolves at once with an empty map, and no dialog is launched.
        if (input.isEmpty()) return SynchronousResult(emptyMap())
        val allGranted = input.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        // One missing grant sends the whole array through the dialog, including permissions
        // already granted.
        if (!allGranted) return null
        // Duplicate permission names collapse into one key.
        val result = input.associate { it to true }
        return SynchronousResult(result)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled or failed request yields an empty map, not a map of false values.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS)
        val grantResults = intent.getIntArrayExtra(
            ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS,
        )
        if (grantResults != null && permissions != null) {
            val boolGrantedList = ArrayList<Boolean>(grantResults.size)
            for (r in grantResults) boolGrantedList.add(r == PackageManager.PERMISSION_GRANTED)
            // zip stops at the shorter list, so with 3 names and 2 results only the first 2 names
            // appear. toMap keeps the last value for a repeated name.
            return permissions.filterNotNull().zip(boolGrantedList).toMap()
        }
        return emptyMap()
    }
}
