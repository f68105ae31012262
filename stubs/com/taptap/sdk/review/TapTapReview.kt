// Stand-in for the TapTap SDK's review module: there is no review page to open, so it is only logged.
package com.taptap.sdk.review

import android.util.Log

object TapTapReview {
    fun openReview() {
        Log.i("TapTapReview", "openReview")
    }
}
