/*
 * These tests check the plugin's account features through GodotHost: SDK setup, login result
 * codes, login state and the anti-addiction check. Results are read both from the emitted signals
 * and from the TapTap SDK objects. A fresh test instance, and so a fresh host, is built for each
 * test, and the host is created lazily on its first call. @Before logs out and exits compliance
 * first, so no test inherits a signed-in account or a running session.
 */
package com.weldario.godot_taptap

import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.login.TapTapLogin
import com.weldario.godot_taptap.host.GodotHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val host by lazy { GodotHost.started() }

    @Before
    fun signedOut() {
        TapTapLogin.logout()
        TapTapCompliance.exit()
    }

    /**
     * The region is passed as "global", which the next test expects to be stored as region 1.
     */
    private fun initialize() = host.call("initialize", "client", "token", "global", false)

    @Test
    fun initializeSetsUpSdkAndBlankTokenSetsUpNothing() {
        initialize()
        assertEquals("client", TapTapSdk.options?.clientId)
        assertEquals(1, TapTapSdk.options?.region)
        // A token of one space counts as blank, so this second initialize leaves the earlier
        // options alone.
        host.call("initialize", "other", " ", "CN", false)
        assertEquals("client", TapTapSdk.options?.clientId)
    }

    @Test
    fun loginAnswersAccountCancelAndFailure() {
        // Login before initialize answers 400 with an empty payload.
        host.call("login")
        assertEquals(listOf(400, ""), host.signal("onLoginResult"))
        initialize()
        host.call("login")
        // The second argument of onLoginResult is the account as JSON text.
        val account = JSONObject(host.signal("onLoginResult")!![1] as String)
        assertEquals(200, host.signal("onLoginResult")!![0])
        assertEquals(TapTapLogin.getCurrentTapAccount()!!.openId, account.getString("openId"))
        assertEquals(TapTapLogin.getCurrentTapAccount()!!.unionId, account.getString("unionId"))
        // These TapTapLogin fields shape only the next login: a cancel gives 499 and an empty
        // payload, a failure gives 400 and its message.
        TapTapLogin.cancelNextLogin = true
        host.call("login")
        assertEquals(listOf(499, ""), host.signal("onLoginResult"))
        TapTapLogin.nextLoginFailure = "network down"
        host.call("login")
        assertEquals(listOf(400, "network down"), host.signal("onLoginResult"))
    }

    @Test
    fun accountStateFollowsLoginAndLogout() {
        initialize()
        host.call("login")
        assertEquals(true, host.call("isLogin"))
        // getCurrentProfile returns the same JSON text that the login emitted.
        assertEquals(host.signal("onLoginResult")!![1], host.call("getCurrentProfile"))
        host.call("logOut")
        assertEquals(false, host.call("isLogin"))
        assertNull(host.call("getCurrentProfile"))
    }

    @Test
    fun quickCheckFallsBackToOpenIdAndReportsSession() {
        initialize()
        host.call("login")
        // With an empty user id, the check falls back to the logged-in account's openId as the
        // compliance identifier.
        host.call("quickCheck", "")
        assertEquals(TapTapLogin.getCurrentTapAccount()!!.openId, TapTapCompliance.userIdentifier)
        assertEquals(listOf(TapTapCompliance.CODE_MAY_PLAY), host.signal("onAntiAddictionCallback"))
        val info = JSONObject(host.call("complianceInfo") as String)
        assertEquals(TapTapCompliance.AGE_RANGE_ADULT, info.getInt("age_range"))
        assertTrue(info.getInt("remain_time") > 0)
        host.call("antiExit")
        assertEquals(listOf(TapTapCompliance.CODE_EXITED), host.signal("onAntiAddictionCallback"))
        // After antiExit, complianceInfo no longer reports the adult age range.
        assertNotEquals(TapTapCompliance.AGE_RANGE_ADULT, JSONObject(host.call("complianceInfo") as String).getInt("age_range"))
    }

    @Test
    fun quickCheckWithNobodyLoggedInGives1200WithoutStartup() {
        initialize()
        host.call("quickCheck", "")
        // With nobody logged in, code 1200 is emitted and no identifier is set.
        assertEquals(listOf(1200), host.signal("onAntiAddictionCallback"))
        assertNull(TapTapCompliance.userIdentifier)
    }

    @Test
    fun secondInitializeRegistersCallbacksOnce() {
        initialize()
        initialize()
        host.call("quickCheck", "player")
        // Exactly one callback shows that the second initialize did not add a second listener,
        // which would double every signal.
        assertEquals(1, host.signals.count { it.first == "onAntiAddictionCallback" })
    }
}
