// Stand-in for the TapTap SDK's leaderboard callbacks.
package com.taptap.sdk.leaderboard.callback

interface ITapTapLeaderboardResponseCallback<T> {
    fun onSuccess(data: T)
    fun onFailure(errorCode: Int, errorMsg: String)
}

interface ITapTapLeaderboardShareCallback {
    fun onShareSuccess(localUri: String)
    fun onShareFailed(error: Throwable)
}

interface TapTapLeaderboardCallback {
    fun onLeaderboardResult(code: Int, data: String)
}
