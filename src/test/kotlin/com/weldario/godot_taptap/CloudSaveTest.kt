/*
 * These tests cover cloud save through the plugin: creating archives from a metadata JSON and two
 * files, reading data and cover back in Base64, and updating, listing and deleting archives. Each
 * test signs in first, and archives come back as JSON text in the first signal argument. The last
 * test checks the error codes and the needs-login status.
 */
package com.weldario.godot_taptap

import android.util.Base64
import com.taptap.sdk.cloudsave.TapTapCloudSave
import com.taptap.sdk.login.TapTapLogin
import com.weldario.godot_taptap.host.GodotHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudSaveTest {
    private val host by lazy { GodotHost.started() }
    /**
     * The five-byte save file and two-byte cover give known sizes of 5 and 2, and both files are
     * removed when the JVM exits.
     */
    private val data = File.createTempFile("save", ".dat").apply { deleteOnExit(); writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
    private val cover = File.createTempFile("cover", ".png").apply { deleteOnExit(); writeBytes(byteArrayOf(9, 8)) }

    @Before
    fun signIn() {
        host.call("initialize", "client", "token", "CN", false)
        host.call("login")
    }

    private fun create(metadata: String): JSONObject {
        host.call("createCloudArchive", metadata, data.path, cover.path)
        return JSONObject(host.signal("onCloudSaveArchiveCreated")!![0] as String)
    }

    @Test
    fun createdArchiveCarriesMetadataAndSizes() {
        val archive = create("""{"name":"Slot 1","summary":"Level 3","extra":"x","playtime":42}""")
        assertEquals(listOf("Slot 1", "Level 3", "x"), listOf("name", "summary", "extra").map(archive::getString))
        assertEquals(listOf(42, 5, 2), listOf("playtime", "saveSize", "coverSize").map(archive::getInt))
        // Broken metadata still creates an archive, with an empty name and playtime 0.
        val blank = create("{broken")
        assertEquals("", blank.getString("name"))
        assertEquals(0, blank.getInt("playtime"))
    }

    @Test
    fun dataAndCoverComeBackInBase64() {
        val archive = create("{}")
        host.call("getCloudArchiveData", archive.getString("uuid"), archive.getString("fileId"))
        // Data comes back as Base64 without line breaks. The bytes 1 to 5 encode as AQIDBAU=.
        assertEquals(listOf(Base64.encodeToString(data.readBytes(), Base64.NO_WRAP)), host.signal("onCloudSaveArchiveData"))
        host.call("getCloudArchiveCover", archive.getString("uuid"), archive.getString("fileId"))
        // The cover bytes 9 and 8 encode as CQg=.
        assertEquals(listOf("CQg="), host.signal("onCloudSaveArchiveCover"))
    }

    @Test
    fun updateListAndDeleteAnswerTheChangedArchives() {
        val uuid = create("{}").getString("uuid")
        // The third argument is the save file, so passing the two-byte cover path makes saveSize
        // 2. The fourth argument, the cover, is left empty.
        host.call("updateCloudArchive", uuid, """{"name":"Renamed"}""", cover.path, "")
        val updated = JSONObject(host.signal("onCloudSaveArchiveUpdated")!![0] as String)
        assertEquals(listOf("Renamed", uuid), listOf(updated.getString("name"), updated.getString("uuid")))
        assertEquals(2, updated.getInt("saveSize"))
        host.call("getCloudArchiveList")
        val list = JSONArray(host.signal("onCloudSaveArchiveList")!![0] as String)
        assertTrue((0 until list.length()).any { list.getJSONObject(it).getString("name") == "Renamed" })
        host.call("deleteCloudArchive", uuid)
        assertEquals(uuid, JSONObject(host.signal("onCloudSaveArchiveDeleted")!![0] as String).getString("uuid"))
        host.call("getCloudArchiveList")
        // After the delete, the listed JSON text no longer contains the uuid anywhere.
        assertFalse((host.signal("onCloudSaveArchiveList")!![0] as String).contains(uuid))
    }

    @Test
    fun missingFileUnknownUuidAndNoLoginGiveErrors() {
        host.call("createCloudArchive", "{}", data.path + ".missing", "")
        assertEquals(TapTapCloudSave.ERROR_FILE_NOT_FOUND, host.signal("onCloudSaveError")!![0])
        host.call("getCloudArchiveData", "no-such-uuid", "")
        assertEquals(TapTapCloudSave.ERROR_ARCHIVE_NOT_FOUND, host.signal("onCloudSaveError")!![0])
        // After logout, a list request gives both an error signal and a status signal that asks
        // for login.
        TapTapLogin.logout()
        host.call("getCloudArchiveList")
        assertEquals(TapTapCloudSave.ERROR_NOT_LOGGED_IN, host.signal("onCloudSaveError")!![0])
        assertEquals(listOf(TapTapCloudSave.STATUS_NEEDS_LOGIN), host.signal("onCloudSaveStatus"))
    }
}
