// Stand-in for the MSA OAID SDK, which reads a device identifier: it answers an identifier made
// once per process.
package com.bun.miitmdid.core

import android.content.Context
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import java.util.UUID

object MdidSdkHelper {
    private val oaid = UUID.randomUUID().toString()

    @JvmStatic
    fun InitSdk(context: Context, isLogOn: Boolean, listener: IIdentifierListener): Int {
        listener.onSupport(true, object : IdSupplier {
            override fun getOAID() = oaid
            override fun shutDown() = Unit
        })
        return 0
    }
}
