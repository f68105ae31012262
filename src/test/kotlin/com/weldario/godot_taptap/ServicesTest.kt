/*
 * These tests cover the plugin's smaller services: licence and DLC, forced update, moments, share,
 * review and rep. Each one is driven through GodotHost and checked by the signals it emits, its
 * return value or the lines it logs. A timeout of 0 on signal() asserts that nothing has been
 * emitted so far.
 */
package com.weldario.godot_taptap

import com.taptap.sdk.license.TapTapLicense
import com.taptap.sdk.moment.TapTapMoment
import com.taptap.sdk.rep.TapTapRep
import com.taptap.sdk.share.TapTapShare
import com.weldario.godot_taptap.host.GodotHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val host by lazy { GodotHost.started() }

    private fun initialize() = host.call("initialize", "client", "token", "CN", false)

    @Test
    fun licenceCheckIsRefused() {
        initialize()
        host.call("checkLicense", true)
        assertNull(host.signal("onLicenseValidated", 0))
    }

    @Test
    fun dlcAnswersUnpaidUnlessOwned() {
        initialize()
        host.call("queryDLC", """["a","b"]""")
        // onDLCQueryResult carries a result code and a JSON object that maps each SKU to its
        // state.
        val (code, states) = host.signal("onDLCQueryResult")!!
        assertEquals(TapTapLicense.QUERY_RESULT_OK, code)
        // Unowned SKUs map to 0.
        assertEquals(listOf(0, 0), JSONObject(states as String).let { listOf(it.getInt("a"), it.getInt("b")) })
        // Adding a SKU to ownedSkus makes the next query report it as purchased.
        TapTapLicense.ownedSkus.add("owned")
        host.call("queryDLC", """["owned"]""")
        assertEquals(TapTapLicense.DLC_PURCHASED, JSONObject(host.signal("onDLCQueryResult")!![1] as String).getInt("owned"))
        host.call("queryDLC", "[broken")
        // A malformed SKU list gives an empty state object.
        assertEquals("{}", host.signal("onDLCQueryResult")!![1])
        host.call("purchaseDLC", "a")
        assertEquals(listOf("a", TapTapLicense.DLC_NOT_PURCHASED), host.signal("onDLCPurchaseResult"))
    }

    @Test
    fun updateGameIsCancelled() {
        host.call("checkForceUpdate")
        host.call("updateGame")
        // Cancelling the update emits onUpdateCancelled with no arguments.
        assertEquals(emptyList<Any?>(), host.signal("onUpdateCancelled"))
    }

    @Test
    fun momentOpensOnlyAfterInitialize() {
        host.call("momentOpen")
        assertNull(host.signal("onTapMomentCallBack", 0))
        initialize()
        host.call("momentOpen")
        assertEquals(listOf(TapTapMoment.CALLBACK_CODE_OPENED), host.signal("onTapMomentCallBack"))
    }

    @Test
    fun shareReturnsAndEmitsItsCode() {
        // share returns its code directly and also emits it. The image list JSON reaches
        // TapTapShare as a list, as the logged footerImageUrls show.
        val code = host.call("share", "Title", "Text", "1,2", "g", """["content://a","content://b"]""", "https://fail")
        assertEquals(TapTapShare.SHARE_SUCCESS, code)
        assertEquals(listOf(code), host.signal("onShareResult"))
        assertTrue(ShadowLog.getLogsForTag("TapTapShare").last().msg.endsWith("footerImageUrls=[content://a, content://b]}"))
        // A host built on a null Activity gets -1 from share and no signal.
        val noActivity = GodotHost(null)
        assertEquals(-1, noActivity.call("share", "t", "c", "", "", "[]", ""))
        assertTrue(noActivity.signals.isEmpty())
    }

    @Test
    fun reviewOpens() {
        host.call("openReview")
        assertEquals("openReview", ShadowLog.getLogsForTag("TapTapReview").last().msg)
    }

    @Test
    fun repReportsSuccessAndFailure() {
        host.call("openRep", "")
        // An empty url fails with ERROR_INVALID_URL, and the url is appended to the message, here
        // as nothing.
        assertEquals(listOf(TapTapRep.ERROR_INVALID_URL, "Invalid url: "), host.signal("onRepResult"))
        host.call("openRep", "https://example.com/rep")
        assertEquals(listOf(0, ""), host.signal("onRepResult"))
    }
}
