package app.flutterplugin

import android.content.Context
import app.auth.MsalAuthManager
import app.permission.FeatureChecker
import app.permission.PermissionManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Joins the permission, feature-status and sign-in parts to Dart over the channel
 * com.prinevia.plugin/security.
 */
class SecurityPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set only in onAttachedToEngine; reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    lateinit var permissionManager: PermissionManager
        private set
    lateinit var msalAuthManager: MsalAuthManager
        private set
    private lateinit var featureChecker: FeatureChecker
    private lateinit var context: Context
    private var channel: MethodChannel? = null

    /**
     * Every attach builds fresh managers, so state from an earlier attach is dropped.
     */
    override fun onAttachedToEngine(bindingContext: FlutterPlugin.BindingContext) {
        context = bindingContext.context
        permissionManager = PermissionManager()
        featureChecker = FeatureChecker()
        msalAuthManager = MsalAuthManager("SecurityPlugin")
        channel = MethodChannel(bindingContext.messenger, "com.prinevia.plugin/security")
        channel?.setMethodCallHandler(this)
    }

    /**
     * After this no channel call reaches the plugin, and the managers hold no activity.
     */
    override fun onDetachedFromEngine(bindingContext: FlutterPlugin.BindingContext) {
        channel?.setMethodCallHandler(null)
        channel = null
        permissionManager.setActivity(null)
        msalAuthManager.setActivity(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkPermissionStatus" ->
                permissionManager.checkPermissionStatus(call.argument<Int>("type")!!, context) { result.success(it) }
            "openPermissionSettings" -> {
                permissionManager.openPermissionSettings(call.argument<Int>("type")!!, context)
                result.success(null)
            }
            "checkFeatureStatus" ->
                featureChecker.checkFeatureStatus(call.argument<Int>("type")!!) { result.success(it) }
            "requestPermissions" -> {
                // Dart gets an answer at once. The outcome arrives later as a "permissionsResult"
                // call, and is lost if detach has cleared the channel.
                permissionManager.requestPermissions(call.argument<List<Int>>("types")!!, context, { results ->
                    channel?.invokeMethod("permissionsResult", results)
                }, call.argument<String>("explanation"))
                result.success(null)
            }
            "acquireToken" -> msalAuthManager.initAndAcquireToken { result.success(it) }
            "acquireTokenSilent" -> msalAuthManager.initAndAcquireTokenSilent { result.success(it) }
            "clearAccounts" -> msalAuthManager.clearAccountsAsync { result.success(it) }
            else -> result.notImplemented()
        }
    }
}
