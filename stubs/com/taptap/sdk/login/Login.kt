// Stand-in for the TapTap SDK's login module, a sign-in service: it signs in a new local account
// and keeps it until logout.
package com.taptap.sdk.login

import android.app.Activity
import android.util.Log
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import java.util.UUID

class TapTapAccount(val openId: String, val unionId: String)

object TapTapLogin {
    private var current: TapTapAccount? = null

    /** Set by a test: the next login is cancelled by the player. */
    var cancelNextLogin = false

    /** Set by a test: the next login fails with this message. */
    var nextLoginFailure: String? = null

    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        Log.i("TapTapLogin", "loginWithScopes ${scopes.joinToString()}")
        val failure = nextLoginFailure
        when {
            cancelNextLogin -> callback.onCancel()
            failure != null -> callback.onFail(TapTapException(failure))
            else -> TapTapAccount(UUID.randomUUID().toString(), UUID.randomUUID().toString())
                .also { current = it }
                .let(callback::onSuccess)
        }
        cancelNextLogin = false
        nextLoginFailure = null
    }

    fun getCurrentTapAccount(): TapTapAccount? = current

    fun logout() {
        current = null
        Log.i("TapTapLogin", "logout")
    }
}
