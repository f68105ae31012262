// Stand-in for the TapTap SDK's licence and DLC service, a store that takes no payment here: the
// licence check always refuses and every DLC answers not purchased unless a test marks it owned.
package com.taptap.sdk.license

import android.app.Activity
import android.util.Log

interface TapTapLicenseCallback {
    fun onLicenseSuccess()
}

interface TapTapDLCCallback {
    fun onQueryResult(code: Int, data: HashMap<String, Int>?)
    fun onPurchaseResult(skuId: String, code: Int)
}

object TapTapLicense {
    const val QUERY_RESULT_OK = 0
    const val DLC_NOT_PURCHASED = 0
    const val DLC_PURCHASED = 1

    private var licenseCallback: TapTapLicenseCallback? = null
    private var dlcCallback: TapTapDLCCallback? = null

    /** Set by a test only: SKUs the player owns. */
    val ownedSkus = mutableSetOf<String>()

    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        licenseCallback = callback
    }

    fun registerDLCCallback(callback: TapTapDLCCallback) {
        dlcCallback = callback
    }

    fun checkLicense(activity: Activity, forceCheck: Boolean) {
        // The licence callback is never called, even for a player who owns the game; the SDK calls
        // onLicenseSuccess once ownership is confirmed.
        Log.i("TapTapLicense", "checkLicense forceCheck=$forceCheck: refused")
    }

    fun queryDLC(activity: Activity, skuIds: List<String>) {
        val states = skuIds.associateWithTo(HashMap()) { if (it in ownedSkus) DLC_PURCHASED else DLC_NOT_PURCHASED }
        dlcCallback?.onQueryResult(QUERY_RESULT_OK, states)
    }

    fun purchaseDLC(activity: Activity, skuId: String) {
        dlcCallback?.onPurchaseResult(skuId, DLC_NOT_PURCHASED)
    }
}
