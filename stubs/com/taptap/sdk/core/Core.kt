// Stand-in for the TapTap SDK's core module: SDK setup and the analytics event log, kept in memory.
package com.taptap.sdk.core

import android.content.Context
import android.util.Log
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import org.json.JSONObject
import java.util.UUID

class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val region: Int,
    val enableLog: Boolean = false,
)

object TapTapSdk {
    var options: TapTapSdkOptions? = null
        private set
    var complianceOptions: TapTapComplianceOptions? = null
        private set

    /**
     * Only the options are kept and logged here; no module is set up and neither the client id nor
     * the token is checked, unlike the SDK.
     */
    fun init(context: Context, options: TapTapSdkOptions, complianceOptions: TapTapComplianceOptions) {
        this.options = options
        this.complianceOptions = complianceOptions
        Log.i("TapTapSdk", "init clientId=${options.clientId} region=${options.region} enableLog=${options.enableLog}")
    }
}

/** Each logged event is its properties laid over the common properties. */
object TapTapEvent {
    private const val TAG = "TapTapEvent"
    val events = mutableListOf<Pair<String, JSONObject>>()
    val commonProperties = JSONObject()
    val deviceProperties = JSONObject()
    val userProperties = JSONObject()
    var userId: String? = null
        private set
    var oaid: String? = null
        private set
    private val madeDeviceId by lazy { UUID.randomUUID().toString() }

    fun logEvent(name: String, properties: JSONObject) {
        val merged = JSONObject(commonProperties.toString())
        putAll(merged, properties)
        events.add(name to merged)
        Log.i(TAG, "logEvent $name $properties over common: $merged")
    }

    fun setUserId(userId: String, properties: JSONObject) {
        this.userId = userId
        putAll(userProperties, properties)
        Log.i(TAG, "setUserId $userId $properties")
    }

    fun clearUser() {
        userId = null
        Log.i(TAG, "clearUser")
    }

    fun getDeviceId(): String? = madeDeviceId

    fun addCommon(properties: JSONObject) {
        putAll(commonProperties, properties)
        Log.i(TAG, "addCommon $commonProperties")
    }

    fun clearCommonProperties(vararg keys: String) {
        keys.forEach { commonProperties.remove(it) }
        Log.i(TAG, "clearCommonProperties $commonProperties")
    }

    fun clearAllCommonProperties() {
        commonProperties.keys().asSequence().toList().forEach { commonProperties.remove(it) }
        Log.i(TAG, "clearAllCommonProperties")
    }

    fun deviceInitialize(properties: JSONObject) = initialize("device", deviceProperties, properties)

    fun deviceUpdate(properties: JSONObject) = update("device", deviceProperties, properties)

    fun deviceAdd(properties: JSONObject) = add("device", deviceProperties, properties)

    fun userInitialize(properties: JSONObject) = initialize("user", userProperties, properties)

    fun userUpdate(properties: JSONObject) = update("user", userProperties, properties)

    fun userAdd(properties: JSONObject) = add("user", userProperties, properties)

    fun setOAID(oaid: String) {
        this.oaid = oaid
        Log.i(TAG, "setOAID $oaid")
    }

    fun logDeviceLoginEvent() = logEvent("device_login", JSONObject())

    /** Initialize sets only the keys not set yet. */
    private fun initialize(kind: String, target: JSONObject, properties: JSONObject) {
        properties.keys().forEach { if (!target.has(it)) target.put(it, properties.get(it)) }
        Log.i(TAG, "${kind}Initialize $target")
    }

    private fun update(kind: String, target: JSONObject, properties: JSONObject) {
        putAll(target, properties)
        Log.i(TAG, "${kind}Update $target")
    }

    /** Add sums numeric values into what is kept. */
    private fun add(kind: String, target: JSONObject, properties: JSONObject) {
        properties.keys().forEach { target.put(it, target.optDouble(it, 0.0) + properties.optDouble(it, 0.0)) }
        Log.i(TAG, "${kind}Add $target")
    }

    private fun putAll(target: JSONObject, properties: JSONObject) {
        properties.keys().forEach { target.put(it, properties.get(it)) }
    }
}
