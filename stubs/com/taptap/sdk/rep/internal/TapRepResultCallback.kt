// Stand-in for the TapTap SDK's rep result callback.
package com.taptap.sdk.rep.internal

interface TapRepResultCallback {
    fun onRepSuccess()
    fun onRepFail(code: Int, msg: String)
}
