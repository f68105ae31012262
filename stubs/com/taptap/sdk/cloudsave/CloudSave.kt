// Stand-in for the TapTap SDK's cloud save service: archives kept in memory, reachable while a player is
// signed in, with the bytes read from the files the caller names.
package com.taptap.sdk.cloudsave

import android.util.Log
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.login.TapTapLogin
import java.io.File

class ArchiveMetadata(val name: String, val summary: String, val extra: String, val playtime: Int) {
    class Builder {
        private var name = ""
        private var summary = ""
        private var extra = ""
        private var playtime = 0

        fun setName(name: String) = apply { this.name = name }
        fun setSummary(summary: String) = apply { this.summary = summary }
        fun setExtra(extra: String) = apply { this.extra = extra }
        fun setPlaytime(playtime: Int) = apply { this.playtime = playtime }
        fun build() = ArchiveMetadata(name, summary, extra, playtime)
    }
}

class ArchiveData(
    val uuid: String,
    val fileId: String,
    val name: String,
    val summary: String,
    val extra: String,
    val playtime: Int,
    val saveSize: Int,
    val coverSize: Int,
    val createdTime: Long,
    val modifiedTime: Long,
)

object TapTapCloudSave {
    const val ERROR_NOT_LOGGED_IN = 1
    const val ERROR_FILE_NOT_FOUND = 2
    const val ERROR_ARCHIVE_NOT_FOUND = 3
    const val STATUS_NEEDS_LOGIN = 1

    private class Stored(val archive: ArchiveData, val data: ByteArray, val cover: ByteArray)

    private val archives = linkedMapOf<String, Stored>()
    private var archiveCount = 0
    private var fileCount = 0
    private var statusCallback: TapCloudSaveCallback? = null

    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) {
        statusCallback = callback
    }

    fun createArchive(metadata: ArchiveMetadata, dataPath: String, coverPath: String, callback: TapCloudSaveRequestCallback) {
        // Ids are counted locally as archive-1, archive-2 and so on, and data never leaves the
        // process; the TapTap service assigns ids on its servers and keeps archives across
        // installs.
        if (signedIn(callback)) store("archive-${++archiveCount}", null, metadata, dataPath, coverPath, callback)?.let(callback::onArchiveCreated)
    }

    fun updateArchive(uuid: String, metadata: ArchiveMetadata, dataPath: String, coverPath: String, callback: TapCloudSaveRequestCallback) {
        val old = find(uuid, null, callback) ?: return
        store(uuid, old.archive.createdTime, metadata, dataPath, coverPath, callback)?.let(callback::onArchiveUpdated)
    }

    fun deleteArchive(uuid: String, callback: TapCloudSaveRequestCallback) {
        find(uuid, null, callback)?.let { callback.onArchiveDeleted(archives.remove(uuid)!!.archive) }
    }

    fun getArchiveList(callback: TapCloudSaveRequestCallback) {
        if (signedIn(callback)) callback.onArchiveListResult(archives.values.map { it.archive })
    }

    fun getArchiveData(uuid: String, fileId: String, callback: TapCloudSaveRequestCallback) {
        find(uuid, fileId, callback)?.let { callback.onArchiveDataResult(it.data) }
    }

    fun getArchiveCover(uuid: String, fileId: String, callback: TapCloudSaveRequestCallback) {
        find(uuid, fileId, callback)?.let { callback.onArchiveCoverResult(it.cover) }
    }

    private fun signedIn(callback: TapCloudSaveRequestCallback): Boolean {
        if (TapTapLogin.getCurrentTapAccount() != null) return true
        callback.onRequestError(ERROR_NOT_LOGGED_IN, "Not logged in")
        statusCallback?.onResult(STATUS_NEEDS_LOGIN)
        return false
    }

    private fun find(uuid: String, fileId: String?, callback: TapCloudSaveRequestCallback): Stored? {
        if (!signedIn(callback)) return null
        val stored = archives[uuid]?.takeIf { fileId == null || it.archive.fileId == fileId }
        if (stored == null) callback.onRequestError(ERROR_ARCHIVE_NOT_FOUND, "Archive not found: $uuid")
        return stored
    }

    private fun store(
        uuid: String,
        createdTime: Long?,
        metadata: ArchiveMetadata,
        dataPath: String,
        coverPath: String,
        callback: TapCloudSaveRequestCallback,
    ): ArchiveData? {
        val dataFile = File(dataPath)
        if (!dataFile.isFile) {
            callback.onRequestError(ERROR_FILE_NOT_FOUND, "Data file not found: $dataPath")
            return null
        }
        val data = dataFile.readBytes()
        val cover = File(coverPath).takeIf { coverPath.isNotBlank() && it.isFile }?.readBytes() ?: ByteArray(0)
        // Created and modified times come from the device clock here, not from the service.
        val now = System.currentTimeMillis()
        val archive = ArchiveData(
            uuid, "file-${++fileCount}", metadata.name, metadata.summary, metadata.extra,
            metadata.playtime, data.size, cover.size, createdTime ?: now, now,
        )
        archives[uuid] = Stored(archive, data, cover)
        Log.i("TapTapCloudSave", "stored $uuid ${data.size} bytes, cover ${cover.size} bytes")
        return archive
    }
}
