/*
 * Wraps the TapTap SDK's login for a Godot host. A builder collects the client ID, client token,
 * region and log flag. initialize() starts the SDK on the UI thread, but only when both
 * credentials are non-blank. login() reports its outcome through one callback as a numeric code
 * and a string message. The status and profile queries read the account the SDK currently holds,
 * so they return false or null when no account is signed in.
 */
package com.weldario.godot_taptap.taptap

import android.app.Activity
import android.util.Log

import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin

import org.json.JSONObject

internal class GodotTapTap(
    private val clientId: String,
    private val clientToken: String,
    private val region: String,
    private val enableLog: Boolean
) {
    class Builder {
        var clientId: String = ""
        var clientToken: String = ""
        var region: String = "CN"
        var enableLog: Boolean = false

        fun build() = GodotTapTap(clientId, clientToken, region, enableLog)
    }

    companion object {
        private const val TAG = "GodotTapTapSDK"
        /**
         * Each login outcome maps to exactly one of these codes, which are passed to the login
         * callback.
         */
        const val LOGIN_SUCCESS = 200
        const val LOGIN_CANCELLED = 499
        const val LOGIN_FAILED = 400

        fun build(block: Builder.() -> Unit): GodotTapTap {
            return Builder().apply(block).build()
        }
    }

    fun initialize(activity: Activity, onInitialized: () -> Unit) {
        // Blank credentials only log an error, and onInitialized is never called, so a caller
        // waiting on it gets no signal.
        if (clientId.isBlank() || clientToken.isBlank()) {
            Log.e(TAG, "Client ID and Client Token are required to initialize TapSDK")
            return
        }
        // onInitialized runs on the UI thread, right after TapTapSdk.init returns.
        activity.runOnUiThread {
            TapTapSdk.init(
                activity,
                TapTapSdkOptions(clientId, clientToken, parseRegion(region), enableLog = enableLog),
                TapTapComplianceOptions(true, true)
            )
            onInitialized()
        }
    }

    fun isLogin(): Boolean {
        return TapTapLogin.getCurrentTapAccount() != null
    }

    /**
     * On success the message is the account JSON. On cancel it is empty. On failure it is the
     * exception message, or empty when that is null.
     */
    fun login(activity: Activity, onResult: (code: Int, message: String) -> Unit) {
        TapTapLogin.loginWithScopes(
            activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
                override fun onSuccess(result: TapTapAccount) {
                    onResult(LOGIN_SUCCESS, accountToJson(result))
                }

                override fun onCancel() {
                    onResult(LOGIN_CANCELLED, "")
                }

                override fun onFail(exception: TapTapException) {
                    onResult(LOGIN_FAILED, exception.message ?: "")
                }
            })
    }

    fun getCurrentProfile(): String? {
        return TapTapLogin.getCurrentTapAccount()?.let { accountToJson(it) }
    }

    fun getCurrentOpenId(): String? {
        return TapTapLogin.getCurrentTapAccount()?.openId
    }

    fun logOut() {
        TapTapLogin.logout()
    }

    /**
     * The result is a JSON object string with openId and unionId keys, shaped like
     * {"openId":…,"unionId":…}.
     */
    private fun accountToJson(account: TapTapAccount): String {
        return JSONObject()
            .put("openId", account.openId)
            .put("unionId", account.unionId)
            .toString()
    }

    /**
     * The match ignores case, so "global" or "Global" gives 1. The default "CN" and any other
     * text, such as "us", give 0.
     */
    private fun parseRegion(value: String): Int = when {
        value.equals("GLOBAL", ignoreCase = true) -> 1
        else -> 0
    }
}
