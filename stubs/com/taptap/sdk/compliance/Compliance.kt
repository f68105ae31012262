// Stand-in for the TapTap SDK's compliance (anti-addiction) module: one play session per startup,
// with the remaining play time counted down from a fixed allowance.
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.SystemClock
import android.util.Log

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

object TapTapCompliance {
    const val CODE_MAY_PLAY = 500
    const val CODE_EXITED = 1000
    const val AGE_RANGE_UNKNOWN = -1
    const val AGE_RANGE_ADULT = 18
    const val PLAY_ALLOWANCE_SECONDS = 3600

    private val callbacks = mutableListOf<TapTapComplianceCallback>()
    var userIdentifier: String? = null
        private set
    private var startedAt = 0L

    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        callbacks.add(callback)
    }

    fun startup(activity: Activity, userIdentifier: String) {
        Log.i("TapTapCompliance", "startup $userIdentifier")
        this.userIdentifier = userIdentifier
        startedAt = SystemClock.elapsedRealtime()
        // Every startup is let straight through with CODE_MAY_PLAY; the SDK first runs its
        // real-name and age checks, which may block play.
        callbacks.toList().forEach { it.onComplianceResult(CODE_MAY_PLAY, null) }
    }

    fun getAgeRange(): Int = if (userIdentifier == null) AGE_RANGE_UNKNOWN else AGE_RANGE_ADULT

    fun getRemainingTime(): Int {
        if (userIdentifier == null) return 0
        val played = ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt()
        return (PLAY_ALLOWANCE_SECONDS - played).coerceAtLeast(0)
    }

    fun exit() {
        if (userIdentifier == null) return
        userIdentifier = null
        callbacks.toList().forEach { it.onComplianceResult(CODE_EXITED, null) }
    }
}
