/*
 * These tests cover leaderboards and achievements through the plugin: submitting scores, loading
 * ranked pages, current and player-centred scores, errors and share callbacks. Every result
 * arrives as JSON text in a signal. Each test signs in, and a fresh random board id keeps its
 * scores apart from other tests. otherPlayerScores logs out and in again to post scores as other
 * players. The tests rely on each login giving a new account, as the rank checks show.
 */
package com.weldario.godot_taptap

import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.login.TapTapLogin
import com.weldario.godot_taptap.host.GodotHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LeaderboardAchievementTest {
    private val host by lazy { GodotHost.started() }
    private val board = UUID.randomUUID().toString()

    @Before
    fun signIn() {
        host.call("initialize", "client", "token", "CN", false)
        host.call("login")
    }

    private fun submit(vararg scores: Pair<String, Long>): JSONObject {
        // Scores are turned into a JSON array: board to 50 gives
        // [{"leaderboardId":"<board>","score":50}].
        val json = scores.joinToString(",", "[", "]") { """{"leaderboardId":"${it.first}","score":${it.second}}""" }
        host.call("submitLeaderboardScores", json)
        return JSONObject(host.signal("onLeaderboardSubmitScores")!![0] as String)
    }

    private fun otherPlayerScores(score: Long) {
        TapTapLogin.logout()
        host.call("login")
        submit(board to score)
        // The second logout and login leave the test as a player who has posted nothing yet on
        // this board.
        TapTapLogin.logout()
        host.call("login")
    }

    @Test
    fun submitScoresAnswersNewBestPerItem() {
        // Items come back in submission order, one for each submitted score.
        val items = submit(board to 50, "$board-b" to 7).getJSONArray("items")
        assertEquals(2, items.length())
        assertEquals("$board-b", items.getJSONObject(1).getString("leaderboardId"))
        assertEquals(TapTapLogin.getCurrentTapAccount()!!.openId, items.getJSONObject(0).getString("openId"))
        assertTrue(items.getJSONObject(0).getJSONObject("score").getBoolean("newBest"))
        // 20 after 50 is not a new best, but rawScore still echoes the submitted 20.
        val lower = submit(board to 20).getJSONArray("items").getJSONObject(0).getJSONObject("score")
        assertFalse(lower.getBoolean("newBest"))
        assertEquals(20, lower.getLong("rawScore"))
    }

    @Test
    fun loadScoresRanksHighToLow() {
        otherPlayerScores(90)
        submit(board to 40)
        // The collection name is matched without regard to case, and the log shows it normalised
        // to FRIENDS.
        host.call("loadLeaderboardScores", board, "FrIeNdS", "", "")
        val page = JSONObject(host.signal("onLeaderboardScores")!![0] as String)
        val scores = page.getJSONArray("scores")
        // Scores are ranked high to low: 90 from the other player first, then 40 at rank 2.
        assertEquals(listOf(90L, 40L), (0 until scores.length()).map { scores.getJSONObject(it).getLong("score") })
        assertEquals(2, scores.getJSONObject(1).getInt("rank"))
        assertEquals(board, page.getJSONObject("leaderboard").getString("id"))
        // The page's leaderboard entry carries the signed-in player's own score, and nextPage is
        // absent when everything fits on one page.
        assertEquals(40, page.getJSONObject("leaderboard").getJSONObject("score").getLong("score"))
        assertFalse(page.has("nextPage"))
        assertTrue(ShadowLog.getLogsForTag("TapTapLeaderboard").last().msg.endsWith("FRIENDS"))
    }

    @Test
    fun currentAndPlayerCenteredScores() {
        otherPlayerScores(90)
        otherPlayerScores(10)
        submit(board to 40)
        host.call("loadCurrentLeaderboardScore", board, "public", "")
        val current = JSONObject(host.signal("onLeaderboardCurrentScore")!![0] as String)
        // With 90, 40 and 10 posted, the player's 40 ranks second.
        assertEquals(2, current.getJSONObject("currentUserScore").getInt("rank"))
        // With a last argument of 1 the centred page holds only the player's own 40, and with 0 it
        // holds all three scores.
        host.call("loadPlayerCenteredLeaderboardScores", board, "public", "", 1)
        val centered = JSONObject(host.signal("onLeaderboardPlayerCenteredScores")!![0] as String).getJSONArray("scores")
        assertEquals(1, centered.length())
        assertEquals(40, centered.getJSONObject(0).getLong("score"))
        host.call("loadPlayerCenteredLeaderboardScores", board, "public", "", 0)
        val all = JSONObject(host.signal("onLeaderboardPlayerCenteredScores")!![0] as String).getJSONArray("scores")
        assertEquals(3, all.length())
    }

    @Test
    fun invalidScoresAndUnknownLeaderboardGiveErrors() {
        host.call("submitLeaderboardScores", "not json")
        // Non-JSON input counts as no scores and gives code -2 with the operation name
        // submitScores.
        assertEquals(listOf("submitScores", -2, "At least one score is required"), host.signal("onLeaderboardError"))
        // Clearing the signals matters here: signal() returns the last match, so without this the
        // next check could see the earlier error.
        host.signals.clear()
        host.call("submitLeaderboardScores", """[{"score":5}]""")
        assertEquals("submitScores", host.signal("onLeaderboardError")!![0])
        host.call("loadCurrentLeaderboardScore", "no-such-$board", "public", "")
        val error = host.signal("onLeaderboardError")!!
        // The first two error arguments are the operation name and the code.
        assertEquals(listOf("loadCurrentScore", TapTapLeaderboard.ERROR_LEADERBOARD_NOT_FOUND), error.take(2))
    }

    @Test
    fun shareEndsThroughTheShareCallback() {
        // The share callback registered on TapTapLeaderboard is driven directly. A failure without
        // a message emits an empty string.
        TapTapLeaderboard.shareCallback!!.onShareSuccess("content://share/1")
        assertEquals(listOf("content://share/1"), host.signal("onLeaderboardShareSuccess"))
        TapTapLeaderboard.shareCallback!!.onShareFailed(RuntimeException())
        assertEquals(listOf(""), host.signal("onLeaderboardShareError"))
    }

    @Test
    fun achievementsAnswerIdAndSteps() {
        host.call("incrementAchievement", board, 2)
        host.call("incrementAchievement", board, 3)
        val result = JSONObject(host.signal("onAchievementResult")!![1] as String)
        assertEquals(board, result.getString("achievementId"))
        // The increments add up: 2 + 3 = 5 current steps.
        assertEquals(5, result.getInt("currentSteps"))
        host.call("unlockAchievement", board)
        assertEquals(TapTapAchievement.CODE_UNLOCKED, host.signal("onAchievementResult")!![0])
        host.call("unlockAchievement", "")
        // An empty achievement id fails with ERROR_INVALID_ID, and the error starts with that
        // empty id.
        assertEquals(listOf("", TapTapAchievement.ERROR_INVALID_ID), host.signal("onAchievementError")!!.take(2))
    }
}
