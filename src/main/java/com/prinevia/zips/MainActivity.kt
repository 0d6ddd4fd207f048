package com.prinevia.zips

import android.content.Intent
import android.os.Bundle
import app.flutterplugin.FlutterPlugin
import app.flutterplugin.PluginRegistrar
import app.flutterplugin.SecurityPlugin
import io.flutter.embedding.android.FlutterActivity

/** The launcher activity; the app's screens run in Flutter, and the security plug-in joins them. */
class MainActivity : FlutterActivity(), PluginRegistrar {
    /**
     * Each activity instance gets its own plugin.
     */
    private val plugin = SecurityPlugin()
    private lateinit var binding: FlutterPlugin.BindingContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setActivity: the managers exist only after onAttachedToEngine, and
        // reading them earlier throws.
        register(plugin)
        plugin.permissionManager.setActivity(this)
        plugin.msalAuthManager.setActivity(this)
    }

    override fun register(flutterPlugin: FlutterPlugin) {
        // Kept so that onDestroy detaches with the same binding it attached with.
        binding = FlutterPlugin.BindingContext(this, flutterEngine, flutterEngine?.dartExecutor?.binaryMessenger, null, null, null)
        flutterPlugin.onAttachedToEngine(binding)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the permission manager can finish the requests it started.
        plugin.permissionManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        plugin.permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Detaching before super.onDestroy clears the plugin's activity references while the
        // activity still exists.
        plugin.onDetachedFromEngine(binding)
        super.onDestroy()
    }
}
