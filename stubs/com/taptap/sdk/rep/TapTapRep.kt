// Stand-in for the TapTap SDK's rep module: an http(s) url opens, any other fails.
package com.taptap.sdk.rep

import android.util.Log
import com.taptap.sdk.rep.internal.TapRepResultCallback

object TapTapRep {
    const val ERROR_INVALID_URL = 1

    fun open(url: String, callback: TapRepResultCallback) {
        Log.i("TapTapRep", "open $url")
        if (url.startsWith("http://") || url.startsWith("https://")) {
            callback.onRepSuccess()
        } else {
            callback.onRepFail(ERROR_INVALID_URL, "Invalid url: $url")
        }
    }
}
