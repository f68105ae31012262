// Stand-in for the TapTap SDK's error type.
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String?) : Exception(message)
