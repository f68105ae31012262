/*
 * These tests cover analytics and relations. Common properties merge into logged events, and user,
 * device and OAID values reach TapTapEvent. Relation counts, the messenger and invites come back
 * as signals. @Before initializes and clears the common properties, so each test starts with none.
 */
package com.weldario.godot_taptap

import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.relation.TapTapRelation
import com.weldario.godot_taptap.host.GodotHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsRelationTest {
    private val host by lazy { GodotHost.started() }

    @Before
    fun initialize() {
        host.call("initialize", "client", "token", "CN", false)
        host.call("clearAllAnalyticsCommon")
    }

    /**
     * Properties are compared as JSON text, so both key order and values must match.
     */
    private fun lastEvent() = TapTapEvent.events.last().let { it.first to it.second.toString() }

    @Test
    fun eventsKeepTheirPropertiesOverTheCommonOnes() {
        host.call("addAnalyticsCommon", """{"k":"common","c":1}""")
        host.call("logAnalyticsEvent", "level_up", """{"k":"own"}""")
        // An event's own value wins over a common one with the same key, while other common keys
        // such as c are still added.
        assertEquals("level_up" to """{"k":"own","c":1}""", lastEvent())
        // A malformed key list removes nothing, so only the valid ["k"] call clears k.
        host.call("clearAnalyticsCommon", "[broken")
        host.call("clearAnalyticsCommon", """["k"]""")
        host.call("logAnalyticsEvent", "e", "")
        assertEquals("e" to """{"c":1}""", lastEvent())
        host.call("clearAllAnalyticsCommon")
        host.call("logAnalyticsEvent", "e", "{broken")
        // Once all common properties are cleared, broken event JSON logs an empty object.
        assertEquals("e" to "{}", lastEvent())
    }

    @Test
    fun userDeviceAndOaidReachTheEventLog() {
        val deviceId = host.call("getAnalyticsDeviceId") as String
        assertTrue(deviceId.isNotBlank())
        assertEquals(deviceId, host.call("getAnalyticsDeviceId"))
        host.call("setAnalyticsUserId", "player-1", """{"vip":true}""")
        assertEquals("player-1", TapTapEvent.userId)
        host.call("clearAnalyticsUser")
        assertNull(TapTapEvent.userId)
        host.call("deviceInitialize", """{"model":"m","level":1}""")
        host.call("deviceUpdate", """{"model":"n"}""")
        host.call("deviceAdd", """{"level":2}""")
        assertEquals("n", TapTapEvent.deviceProperties.getString("model"))
        // deviceAdd adds numbers rather than replacing them: level 1 + 2 = 3, read back as a
        // double.
        assertEquals(3.0, TapTapEvent.deviceProperties.getDouble("level"), 0.0)
        host.call("userInitialize", """{"coins":5}""")
        host.call("userUpdate", """{"name":"a"}""")
        host.call("userAdd", """{"coins":1}""")
        // Coins go 5 + 1 = 6. The vip flag set with setAnalyticsUserId is still there after
        // clearAnalyticsUser.
        assertEquals(6.0, TapTapEvent.userProperties.getDouble("coins"), 0.0)
        assertTrue(TapTapEvent.userProperties.getBoolean("vip"))
        host.call("setAnalyticsOAID", "oaid-1")
        assertEquals("oaid-1", TapTapEvent.oaid)
        host.call("logDeviceLoginEvent")
        assertEquals("device_login", lastEvent().first)
    }

    @Test
    fun relationReportsCountsMessengerAndInvites() {
        host.call("prepareRelation")
        // prepareRelation reports both counts at once as (0, 0).
        assertEquals(listOf(0, 0), host.signal("onRelationFansCountChanged"))
        assertEquals(listOf(0, 0), host.signal("onRelationUnreadMessageCountChanged"))
        assertEquals(0, host.call("getRelationNewFansCount"))
        assertEquals(0, host.call("getRelationUnreadMessageCount"))
        host.call("startRelationMessenger")
        assertEquals(listOf(TapTapRelation.MESSENGER_OPENED), host.signal("onRelationMessengerResult"))
        // Invites are pushed straight into TapTapRelation as if they had arrived from the service.
        TapTapRelation.receiveGameInvite("o", "u")
        assertEquals(listOf("o", "u"), host.signal("onRelationGameInvite"))
        TapTapRelation.receiveTeamInvite("o", "u", "t")
        assertEquals(listOf("o", "u", "t"), host.signal("onRelationTeamInvite"))
        host.call("destroyRelation")
        val before = host.signals.size
        host.call("prepareRelation")
        TapTapRelation.receiveGameInvite("o", "u")
        // No signal is added between the snapshot and here. So after destroyRelation, a new
        // prepareRelation emits no counts and invites are no longer forwarded.
        assertEquals(before, host.signals.size)
    }
}
