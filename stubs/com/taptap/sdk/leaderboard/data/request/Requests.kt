// Stand-in for the TapTap SDK's leaderboard request types.
package com.taptap.sdk.leaderboard.data.request

enum class LeaderboardCollection { PUBLIC, FRIENDS }

class SubmitScoresRequest {
    class ScoreItem(val leaderboardId: String, val score: Long)
}
