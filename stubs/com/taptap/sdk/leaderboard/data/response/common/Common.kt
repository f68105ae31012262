// Stand-in for the TapTap SDK's leaderboard data types.
package com.taptap.sdk.leaderboard.data.response.common

class Period(val display: String, val periodToken: String)

class User(val avatar: String, val name: String, val openid: String, val unionid: String)

class Score(
    val rank: Int,
    val rankDisplay: String,
    val score: Long,
    val scoreDisplay: String,
    val scoreSubmittedTime: Long,
    val user: User?,
)

class Leaderboard(
    val id: String,
    val name: String,
    val availablePeriods: List<Period>,
    val period: Period?,
    val score: Score?,
)
