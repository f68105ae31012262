// Stand-in for the TapTap SDK's update module: no newer version exists and no store can be opened.
package com.taptap.sdk.update

import android.app.Activity
import android.util.Log

interface TapTapUpdateCallback {
    fun onCancel()
}

object TapTapUpdate {
    fun checkForceUpdate() {
        Log.i("TapTapUpdate", "checkForceUpdate: no newer version")
    }

    fun updateGame(activity: Activity, callback: TapTapUpdateCallback) {
        Log.i("TapTapUpdate", "updateGame: no store to open")
        callback.onCancel()
    }
}
