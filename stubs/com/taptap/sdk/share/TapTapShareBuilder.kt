// Stand-in for the TapTap SDK's share module: a share keeps its fields and reports success.
package com.taptap.sdk.share

import android.app.Activity
import android.net.Uri
import android.util.Log

class TapTapShareBuilder {
    private val fields = linkedMapOf<String, Any>()

    fun addTitle(title: String) = apply { fields["title"] = title }
    fun addContents(contents: String) = apply { fields["contents"] = contents }
    fun addHashtagIds(hashtagIds: String) = apply { fields["hashtagIds"] = hashtagIds }
    fun addGroupLabelId(groupLabelId: String) = apply { fields["groupLabelId"] = groupLabelId }
    fun addFailUrl(failUrl: String) = apply { fields["failUrl"] = failUrl }
    fun addFooterImageUrls(uris: ArrayList<Uri>) = apply { fields["footerImageUrls"] = uris }

    fun build() = TapTapShare(fields.toMap())
}

class TapTapShare(val fields: Map<String, Any>) {
    fun share(activity: Activity): Int {
        Log.i("TapTapShare", "share $fields")
        return SHARE_SUCCESS
    }

    companion object {
        const val SHARE_SUCCESS = 0
    }
}
