/*
 * This test checks that GodotHost builds the plugin named in the manifest, which reports the name
 * GodotTapTapSDK, and that a reward-video show before adInitialize emits onAdClosed with -1 and an
 * empty token.
 */
package com.weldario.godot_taptap

import com.weldario.godot_taptap.host.GodotHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun hostCreatesPluginFromManifestAndItsSignalPassesGodotsCheck() {
        val host = GodotHost.started()
        assertEquals("GodotTapTapSDK", host.plugin.getPluginName())
        // Before adInitialize the show reports that no ad was shown.
        host.call("adShowRewardVideo")
        assertEquals(listOf(-1, ""), host.signal("onAdClosed"))
    }
}
