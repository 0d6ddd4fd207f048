/*
 * Signs a user in through the MSAL multiple-account client and reports every outcome to the caller
 * as a JSON string. A caller first hands in an Activity through setActivity. Then
 * initAndAcquireToken or initAndAcquireTokenSilent creates the client once, from the raw resource
 * auth_config_multi_account, and runs the token request on a new Thread. The interactive path
 * removes every cached account before prompting, while the silent path reuses the first cached
 * account. Each answer is a JSON object carrying either token or error, sometimes with error_code.
 */
package app.auth

import android.app.Activity
import android.util.Log
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.MultipleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.claims.ClaimsRequest
import com.microsoft.identity.client.claims.RequestedClaimAdditionalInformation
import com.microsoft.identity.client.exception.MsalException
import org.json.JSONObject

class MsalAuthManager(private val logTag: String?) {

    /**
     * Stays null until createApplication's onCreated sets it; the token and clear methods check it
     * and answer with a failure while it is null.
     */
    private var msalApplication: IMultipleAccountPublicClientApplication? = null
    /**
     * Set only through setActivity; it is used both to look up the config resource and to start
     * interactive sign-in.
     */
    private var activity: Activity? = null

    private val scopes: Array<String> = arrayOf("User.Read")

    /**
     * The token does not come back from this method; it arrives later through the callback built
     * by createAuthCallback.
     */
    private fun acquireToken(callback: (String) -> Unit) {
        log("acquireToken ()")
        // If either the client or the activity is null, the nested let yields null and the run
        // branch reports the error, so the callback still fires once.
        msalApplication?.let { application ->
            activity?.let { activity ->
                while (application.accounts.isNotEmpty()) {
                    log("Removing old account")
                    application.removeAccount(application.accounts.first())
                }
                // Both token paths ask for deviceid as an essential ID-token claim through an
                // OpenID Connect claims request.
                val parameters = AcquireTokenParameters.Builder()
                    .startAuthorizationFromActivity(activity)
                    .withScopes(scopes.toList())
                    .withCallback(
                        createAuthCallback(callback)
                    )
                    .withClaims(
                        ClaimsRequest().apply {
                            requestClaimInIdToken(
                                "deviceid",
                                RequestedClaimAdditionalInformation().apply { setEssential(true) }
                            )
                        }
                    )
                    .build()
                // Returns at once; the sign-in screen reports back through the callback built
                // above.
                application.acquireToken(parameters)
            }
        } ?: run {
            callback(
                JSONObject().apply {
                    put("error", "Client must be initialized")
                }.toString()
            )
        }
    }

    /**
     * Builds one JSON answer in msg and calls back exactly once at the end, whichever branch is
     * taken.
     */
    private fun acquireTokenSilent(callback: (String) -> Unit) {
        log("Called acquire token silent")
        val application = msalApplication
        val msg: String = if (activity != null && application != null) {
            // An empty cache means interactive sign-in is needed; the caller gets NO_ACCOUNT with
            // no error_code.
            if (application.accounts.isEmpty()) {
                JSONObject().apply {
                    put("error", "NO_ACCOUNT")
                }.toString()
            } else {
                // Targets the first cached account at the default authority read from the loaded
                // configuration.
                val parameters = AcquireTokenSilentParameters.Builder()
                    .withScopes(scopes.toList())
                    .withClaims(
                        ClaimsRequest().apply {
                            requestClaimInIdToken(
                                "deviceid",
                                RequestedClaimAdditionalInformation().apply { setEssential(true) }
                            )
                        })
                    .forAccount(application.accounts[0])
                    .fromAuthority(application.configuration.defaultAuthority.authorityURL.toString())
                    .build()
                // This is the blocking MSAL overload, so it must not run on the main thread;
                // initAndAcquireTokenSilent runs it on a new Thread. A failure, such as an expired
                // sign-in, is answered as createAuthCallback's onError answers it.
                try {
                    val result = application.acquireTokenSilent(parameters)

                    JSONObject().apply {
                        put("token", result.accessToken)
                    }.toString()
                } catch (exception: MsalException) {
                    JSONObject().apply {
                        put("error_code", "AUTH_ERROR")
                        put("error", exception.localizedMessage)
                    }.toString()
                }
            }
        } else {
            JSONObject().apply {
                put("error", "Client must be initialized")
            }.toString()
        }
        callback(msg)
    }

    /**
     * Maps the three MSAL outcomes onto the same JSON shape the silent path builds; a cancel sets
     * both error and error_code to CANCELLED.
     */
    private fun createAuthCallback(
        callback: (String) -> Unit,
    ): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onCancel() {
                callback(
                    JSONObject().apply {
                        put("error_code", "CANCELLED")
                        put("error", "CANCELLED")
                    }.toString()
                )
            }

            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                log("Authentication successful")
                callback(
                    JSONObject().apply {
                        put("token", authenticationResult.accessToken)
                    }.toString()
                )
            }

            override fun onError(exception: MsalException) {
                callback(
                    JSONObject().apply {
                        put("error_code", "AUTH_ERROR")
                        put("error", exception.localizedMessage)
                    }.toString()
                )
            }
        }
    }

    /**
     * Falls back to the tag MsalIdentityManager when no logTag was given.
     */
    private fun log(message: String) {
        Log.i(logTag ?: "MsalIdentityManager", message)
    }

    /**
     * The client is created once; later calls answer true at once, and on first use the callback
     * runs from the listener, not from this method.
     */
    private fun createApplication(callback: (Boolean) -> Unit) {
        if (msalApplication != null) {
            callback(true)
            return
        }
        // getIdentifier finds the raw resource by name at runtime; without an activity the
        // callback gets false and nothing is created.
        activity?.let { activity ->
            PublicClientApplication.createMultipleAccountPublicClientApplication(
                activity.applicationContext,
                activity.resources.getIdentifier(
                    "auth_config_multi_account",
                    "raw",
                    activity.packageName
                ),
                object : IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                    override fun onCreated(application: IMultipleAccountPublicClientApplication?) {
                        log("Created successfully")
                        msalApplication = application as MultipleAccountPublicClientApplication
                        callback(true)
                    }

                    override fun onError(exception: MsalException?) {
                        log("Initialize error ${exception?.localizedMessage}")
                        callback(false)
                    }
                }
            )
        } ?: callback(false)
    }

    /**
     * The result is false only when no client exists; otherwise it is true, even when there was
     * nothing to remove.
     */
    private fun clearAccounts(callback: (Boolean) -> Unit) {
        var result = false
        msalApplication?.let {
            while (it.accounts.isNotEmpty()) {
                log("Removing old account")
                it.removeAccount(
                    it.accounts.first()
                )
            }
            result = true
        }
        callback(result)
    }


    /**
     * The Boolean from createApplication is not read: if creation fails, the thread still runs and
     * acquireToken answers Client must be initialized.
     */
    fun initAndAcquireToken(callback: (String) -> Unit) {
        createApplication {
            // The worker thread keeps the account reads and removals in acquireToken off the
            // caller's thread.
            Thread {
                acquireToken(callback)
            }.start()
        }
    }

    /**
     * The silent request uses the blocking MSAL call, so it runs on this new thread; the callback
     * fires on that thread.
     */
    fun initAndAcquireTokenSilent(callback: (String) -> Unit) {
        createApplication {
            Thread {
                acquireTokenSilent(callback)
            }.start()
        }
    }

    /**
     * Call this before either init method; after passing null, both token paths answer Client must
     * be initialized.
     */
    fun setActivity(activity: Activity?) {
        this.activity = activity
        if (activity == null) {
            log("detached from activity")
        }
    }

    /**
     * Runs clearAccounts on a new thread, so the callback fires on that thread rather than the
     * caller's.
     */
    fun clearAccountsAsync(callback: (Boolean) -> Unit) {
        Thread {
            clearAccounts(callback)
        }.start()
    }

}
