// Stand-in for the TapTap SDK's leaderboard service: each player's best score per leaderboard, kept
// in memory and ranked high to low; no leaderboard page opens.
package com.taptap.sdk.leaderboard.androidx

import android.app.Activity
import android.util.Log
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardShareCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.leaderboard.data.response.common.Leaderboard
import com.taptap.sdk.leaderboard.data.response.common.Score
import com.taptap.sdk.leaderboard.data.response.common.User
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin

object TapTapLeaderboard {
    const val CODE_LEADERBOARD_OPENED = 0
    const val CODE_PROFILE_OPENED = 1
    const val ERROR_NOT_LOGGED_IN = 1
    const val ERROR_LEADERBOARD_NOT_FOUND = 2
    const val DEFAULT_CENTERED_LIMIT = 10

    private class Entry(val account: TapTapAccount, val score: Long, val time: Long)

    private val boards = mutableMapOf<String, MutableMap<String, Entry>>()
    private var callback: TapTapLeaderboardCallback? = null

    /** The share callback; a test ends a share through it. */
    var shareCallback: ITapTapLeaderboardShareCallback? = null
        private set

    fun registerLeaderboardCallback(callback: TapTapLeaderboardCallback) {
        this.callback = callback
    }

    fun setShareCallback(callback: ITapTapLeaderboardShareCallback) {
        shareCallback = callback
    }

    fun openLeaderboard(activity: Activity, leaderboardId: String, collection: String) {
        // No leaderboard page opens; the callback is told it opened at once.
        callback?.onLeaderboardResult(CODE_LEADERBOARD_OPENED, "$leaderboardId $collection")
    }

    fun showTapUserProfile(activity: Activity, openId: String, unionId: String) {
        callback?.onLeaderboardResult(CODE_PROFILE_OPENED, "$openId $unionId")
    }

    fun submitScores(
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>,
    ) {
        val account = TapTapLogin.getCurrentTapAccount()
            ?: return callback.onFailure(ERROR_NOT_LOGGED_IN, "Not logged in")
        val items = scores.map { item ->
            val board = boards.getOrPut(item.leaderboardId) { mutableMapOf() }
            val newBest = board[account.openId].let { it == null || item.score > it.score }
            if (newBest) board[account.openId] = Entry(account, item.score, System.currentTimeMillis())
            SubmitScoresResponse.Item(
                item.leaderboardId, account.openId, account.unionId, null,
                SubmitScoresResponse.ItemScore(newBest, item.score, item.score.toString()),
            )
        }
        Log.i("TapTapLeaderboard", "submitScores ${scores.size} scores")
        callback.onSuccess(SubmitScoresResponse(items))
    }

    fun loadLeaderboardScores(
        leaderboardId: String,
        collection: LeaderboardCollection,
        nextPage: String?,
        periodToken: String?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    ) {
        Log.i("TapTapLeaderboard", "loadLeaderboardScores $leaderboardId $collection")
        // The collection, nextPage and periodToken are ignored, and every score comes back in one
        // page with a null next page; the SDK pages results and filters by friends and period.
        val (ranked, leaderboard) = ranked(leaderboardId, callback::onFailure) ?: return
        callback.onSuccess(LeaderboardScoresResponse(leaderboard, ranked, null))
    }

    fun loadCurrentPlayerLeaderboardScore(
        leaderboardId: String,
        collection: LeaderboardCollection,
        periodToken: String?,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>,
    ) {
        val (_, leaderboard) = ranked(leaderboardId, callback::onFailure) ?: return
        callback.onSuccess(UserScoreResponse(leaderboard.score, leaderboard))
    }

    fun loadPlayerCenteredScores(
        leaderboardId: String,
        collection: LeaderboardCollection,
        periodToken: String?,
        limit: Int?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    ) {
        val (ranked, leaderboard) = ranked(leaderboardId, callback::onFailure) ?: return
        val size = limit ?: DEFAULT_CENTERED_LIMIT
        val center = ranked.indexOfFirst { it === leaderboard.score }.coerceAtLeast(0)
        val from = (center - size / 2).coerceIn(0, (ranked.size - size).coerceAtLeast(0))
        callback.onSuccess(LeaderboardScoresResponse(leaderboard, ranked.drop(from).take(size), null))
    }

    /** The scores ranked high to low and the leaderboard with the player's score, or null after onFailure. */
    private fun ranked(leaderboardId: String, onFailure: (Int, String) -> Unit): Pair<List<Score>, Leaderboard>? {
        val account = TapTapLogin.getCurrentTapAccount()
            ?: return null.also { onFailure(ERROR_NOT_LOGGED_IN, "Not logged in") }
        val board = boards[leaderboardId]
            ?: return null.also { onFailure(ERROR_LEADERBOARD_NOT_FOUND, "Leaderboard not found: $leaderboardId") }
        val entries = board.values.sortedByDescending { it.score }
        val scores = entries.mapIndexed { index, entry ->
            val user = User("", "", entry.account.openId, entry.account.unionId)
            // Avatar and name are empty here; the SDK fills them with the player's TapTap profile.
            Score(index + 1, "${index + 1}", entry.score, entry.score.toString(), entry.time, user)
        }
        val own = scores.getOrNull(entries.indexOfFirst { it.account.openId == account.openId })
        // No periods are offered and the period is null, whatever periodToken asked for.
        return scores to Leaderboard(leaderboardId, leaderboardId, emptyList(), null, own)
    }
}
