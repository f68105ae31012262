// Stand-in for the MSA OAID SDK's listener and identifier supplier.
package com.bun.miitmdid.interfaces

interface IIdentifierListener {
    fun onSupport(isSupport: Boolean, supplier: IdSupplier?)
}

interface IdSupplier {
    fun getOAID(): String
    fun shutDown()
}
