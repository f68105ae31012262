/*
 * These tests drive TapADN reward videos through the plugin: OAID reporting, the privacy
 * controller, load and show, playback endings and load errors. Results are read from signals and
 * from the load line that TapAdNative logs. The TapRewardVideoAd.nextPlayback field picks how the
 * next show ends, and it returns to WATCHED after each show.
 */
package com.weldario.godot_taptap

import com.tapsdk.tapad.TapAdNative
import com.tapsdk.tapad.TapRewardVideoAd
import com.weldario.godot_taptap.host.GodotHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdTest {
    private val host by lazy { GodotHost.started() }

    /** Initializes TapADN and waits for the OAID, so that the fetch sets it no later than here. */
    private fun adInitialize(): String {
        host.call("adInitialize", "1000", "Game", "key", true)
        return host.signal("onAdOaidReady")!![0] as String
    }

    /**
     * The arguments are space, reward name, amount, user and extra. The show turns them into the
     * verify token 7:user:coin:10:extra, as space:user:reward:amount:extra.
     */
    private fun load(spaceId: String = "7") = host.call("adLoadRewardVideo", spaceId, "coin", "10", "user", "extra")

    @Test
    fun adInitializeReportsTheDeviceOaid() {
        val oaid = adInitialize()
        assertTrue(oaid.isNotBlank())
        assertEquals(oaid, host.call("adGetOaid"))
    }

    @Test
    fun oaidAndConsentReachThePrivacyController() {
        adInitialize()
        host.call("adSetOaid", "host-oaid")
        host.call("adSetPersonalized", false)
        load()
        // The load line ends with the OAID and consent the controller gave at load time. This
        // proves adSetOaid and adSetPersonalized reach the controller.
        val loaded = ShadowLog.getLogsForTag("TapAdNative").last().msg
        assertTrue(loaded, loaded.endsWith("oaid=host-oaid personalized=false"))
    }

    @Test
    fun loadThenShowRewardsWithTheVerifyToken() {
        adInitialize()
        load()
        assertEquals(listOf("7"), host.signal("onAdLoaded"))
        assertEquals(listOf("7"), host.signal("onAdCached"))
        assertEquals(true, host.call("adIsReady"))
        host.call("adShowRewardVideo")
        assertEquals(listOf(0, "7:user:coin:10:extra"), host.signal("onAdClosed"))
        // A shown ad is used up, so adIsReady is false until the next load.
        assertEquals(false, host.call("adIsReady"))
    }

    @Test
    fun skippedFailedAndUnverifiedVideosGiveTheirCodes() {
        adInitialize()
        load()
        // nextPlayback is set just before each show, because every show resets it to WATCHED.
        TapRewardVideoAd.nextPlayback = TapRewardVideoAd.Playback.UNVERIFIED
        host.call("adShowRewardVideo")
        assertEquals(listOf(-1, ""), host.signal("onAdClosed"))
        load()
        TapRewardVideoAd.nextPlayback = TapRewardVideoAd.Playback.SKIPPED
        host.call("adShowRewardVideo")
        assertEquals(listOf(-2, ""), host.signal("onAdClosed"))
        load()
        TapRewardVideoAd.nextPlayback = TapRewardVideoAd.Playback.FAILED
        host.call("adShowRewardVideo")
        assertEquals(listOf(-1, ""), host.signal("onAdClosed"))
        // A show with no fresh load also closes with -1. That makes three -1 closes in all:
        // unverified, failed and this one.
        host.call("adShowRewardVideo")
        assertEquals(3, host.signals.count { it.first == "onAdClosed" && it.second[0] == -1 })
    }

    @Test
    fun loadErrorsBeforeInitializeAndForBadSpaceId() {
        // Before adInitialize the load fails at once with -1 and a message, without reaching
        // TapAdNative.
        load()
        assertEquals(listOf(-1, "TapADN not initialized"), host.signal("onAdError"))
        adInitialize()
        load("x")
        // For a rejected load, the second argument of onAdError is JSON holding TapAdNative's code
        // and msg.
        val error = JSONObject(host.signal("onAdError")!![1] as String)
        assertEquals(TapAdNative.ERROR_INVALID_SPACE_ID, error.getInt("code"))
        assertEquals("Invalid space id", error.getString("msg"))
        assertEquals(false, host.call("adIsReady"))
    }
}
