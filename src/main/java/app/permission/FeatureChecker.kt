/*
 * Reports a feature's status to a callback as 0, 1 or 2, calling it directly on the calling
 * thread. Type 2 follows KnoxConfig settings (1 enabled, 2 not), type 0 asks ZDeviceEvents (1 or
 * 0), and any other type gets 0.
 */
package app.permission

import com.prinevia.zdeviceevents.ZDeviceEvents
import java.util.concurrent.atomic.AtomicReference
import x6.KnoxConfig

class FeatureChecker {
    /**
     * Answers true only if the submit callback has already stored "true" when get runs; an unset
     * status stays null and gives false.
     */
    private fun isFeatureEnabled(): Boolean {
        val status = AtomicReference<String>()
        ZDeviceEvents.getInstance().submit("com.prinevia.zvpn.is_feature_enabled", "") { result ->
            status.set(result)
        }
        return status.get() == "true"
    }

    fun checkFeatureStatus(
            type: Int,
            callback: (status: Int) -> Unit
    ) {
        val feature = when {
            type == 2 -> {
                if(KnoxConfig.Settings.instance.isEnabled()) {
                    1
                }
                else {
                    2
                }
            }
            type == 0 -> {
                if(isFeatureEnabled()) {
                    1
                }
                else {
                    0
                }
            }
            else -> {
               0
            }
        }
        callback.invoke(feature)
    }
}
