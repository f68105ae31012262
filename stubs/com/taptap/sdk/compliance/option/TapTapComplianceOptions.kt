// Stand-in for the TapTap SDK's compliance options: kept as given.
package com.taptap.sdk.compliance.option

class TapTapComplianceOptions(val showSwitchAccount: Boolean, val useAgeRange: Boolean)
