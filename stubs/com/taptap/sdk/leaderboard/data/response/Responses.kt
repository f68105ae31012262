// Stand-in for the TapTap SDK's leaderboard response types.
package com.taptap.sdk.leaderboard.data.response

import com.taptap.sdk.leaderboard.data.response.common.Leaderboard
import com.taptap.sdk.leaderboard.data.response.common.Score

class SubmitScoresResponse(val items: List<Item>) {
    class Item(
        val leaderboardId: String,
        val openId: String,
        val unionId: String,
        val periodToken: String?,
        val score: ItemScore?,
    )

    class ItemScore(val newBest: Boolean, val rawScore: Long, val scoreDisplay: String)
}

class LeaderboardScoresResponse(val leaderboard: Leaderboard?, val scores: List<Score>, val nextPage: String?)

class UserScoreResponse(val currentUserScore: Score?, val leaderboard: Leaderboard?)
