/*
 * Forwards a shared or opened link to Dart code that runs from the secureWebEntry entrypoint.
 * onCreate takes the link from plain-text ACTION_SEND text or from ACTION_VIEW data, and finishes
 * for any other action. handleUri then posts a sharedSecuredWeb call on the
 * com.prinevia.plugin/secured_web channel, with the link under "URL". The engine is destroyed
 * together with this activity.
 */
package com.prinevia.plugins.secured_web

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class SiteInsightActivity : FlutterActivity() {

    companion object

    private fun extractUrl(link: String): String {
        val sharedURL = link.lowercase(Locale.ROOT)
        if (!sharedURL.startsWith("http")) {
            val matcher = Patterns.WEB_URL.matcher(link)
            if (matcher.find()) {
                return matcher.group()
            }
        }
        return link
    }

    private fun handleUri(uri: Uri?) {
        log("handleSendText : $uri")
        val messenger: BinaryMessenger? = flutterEngine?.dartExecutor?.binaryMessenger
        // Nothing is sent if no engine is attached yet.
        messenger?.run {
            // A zero delay still defers the channel call until the current looper message, such as
            // onCreate, has finished.
            Handler(Looper.myLooper()!!).postDelayed(
                {
                    // Re-reads the engine's messenger when the posted message runs
                    val channelMessenger = this@SiteInsightActivity.flutterEngine?.dartExecutor!!.binaryMessenger
                    MethodChannel(channelMessenger, "com.prinevia.plugin/secured_web")
                        .invokeMethod(
                            "sharedSecuredWeb", mapOf(
                                "URL" to uri.toString(),
                            )
                        )
                }, 0
            )
        }
    }

    private fun log(message: String) {
        Log.d("SiteInsightActivity", message)
    }

    // Defines a Dart entrypoint that should be used when running this FlutterEngine.
    override fun getDartEntrypointFunctionName(): String {
        return "secureWebEntry"
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate():")
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // Other MIME types return without sending anything and without finishing the
                // activity.
                if ("text/plain" != intent.type) {
                    return
                }
                val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
                val uri = Uri.parse(extractUrl(sharedText))
                handleUri(uri)
            }
            Intent.ACTION_VIEW -> {
                val uri = intent.data
                handleUri(uri)
            }
            else -> finish()
        }
    }

    /**
     * Every item counts as handled, and only the home (up) button closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    override fun shouldDestroyEngineWithHost(): Boolean {
        return true
    }
}
