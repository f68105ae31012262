// Stand-in for the TapTap SDK's Moment module: there is no community page to show, so open only
// reports that it opened.
package com.taptap.sdk.moment

import android.util.Log

object TapTapMoment {
    const val CALLBACK_CODE_OPENED = 30000

    interface TapTapMomentCallback {
        fun onCallback(errorCode: Int, msg: String?)
    }

    private var callback: TapTapMomentCallback? = null

    fun setCallback(callback: TapTapMomentCallback) {
        this.callback = callback
    }

    fun open() {
        Log.i("TapTapMoment", "open")
        callback?.onCallback(CALLBACK_CODE_OPENED, null)
    }
}
