// Stand-in for the TapTap SDK's cloud save callbacks.
package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.cloudsave.ArchiveData

interface TapCloudSaveCallback {
    fun onResult(code: Int)
}

interface TapCloudSaveRequestCallback {
    fun onArchiveCreated(data: ArchiveData)
    fun onArchiveUpdated(data: ArchiveData)
    fun onArchiveDeleted(data: ArchiveData)
    fun onArchiveListResult(data: List<ArchiveData>)
    fun onArchiveDataResult(data: ByteArray)
    fun onArchiveCoverResult(data: ByteArray)
    fun onRequestError(code: Int, message: String)
}
