/*
 * Bridges Godot scripts to the TapTap SDK modules and to an ad wrapper: each method exposed with
 * @UsedByGodot takes plain strings, booleans and ints, turns JSON-encoded arguments into SDK
 * objects, and calls the matching SDK entry point. Asynchronous results go back to Godot as
 * signals declared in getPluginSignals, with structured data serialized to JSON strings and
 * cloud-save file bytes to Base64. Per-request outcomes such as login, ads, cloud save,
 * leaderboard loads and rep pass a callback with each call. Module-wide events such as compliance,
 * moment, license, DLC, achievements, relation and leaderboard status use listeners that
 * registerCallbacks installs once, after initialize completes. So initialize has to finish before
 * those module events can reach scripts, while adInitialize sets up the ad side on its own.
 */
package com.weldario.godot_taptap

import android.net.Uri
import android.util.Base64
import android.util.Log

import com.weldario.godot_taptap.taptap.GodotTapTap
import com.weldario.godot_taptap.taptapad.GodotTapAd
import com.weldario.godot_taptap.taptapad.OaidHelper
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.cloudsave.ArchiveData
import com.taptap.sdk.cloudsave.ArchiveMetadata
import com.taptap.sdk.cloudsave.TapTapCloudSave
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardShareCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.leaderboard.data.response.common.Leaderboard
import com.taptap.sdk.leaderboard.data.response.common.Score
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicense
import com.taptap.sdk.license.TapTapLicenseCallback
import com.taptap.sdk.moment.TapTapMoment
import com.taptap.sdk.relation.TapTapRelation
import com.taptap.sdk.relation.TapTapRelationCallback
import com.taptap.sdk.relation.TapTapRelationInviteCallback
import com.taptap.sdk.rep.TapTapRep
import com.taptap.sdk.rep.internal.TapRepResultCallback
import com.taptap.sdk.review.TapTapReview
import com.taptap.sdk.share.TapTapShareBuilder
import com.taptap.sdk.update.TapTapUpdate
import com.taptap.sdk.update.TapTapUpdateCallback

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both wrapper fields stay null until the matching initialize call finds an activity. Methods that
 * need a missing wrapper or activity report failure through a signal, return a fallback value, or
 * do nothing, rather than throwing.
 */
class GodotAndroidPlugin(godot: Godot) : GodotPlugin(godot) {
    private companion object {
        const val TAG = "GodotTapTapSDK"
        /**
         * Sent with onLoginResult, together with an empty account string, when login cannot start.
         */
        const val LOGIN_FAILED = 400
        /**
         * Returned by share when no activity is available, and in that case no onShareResult
         * signal is emitted.
         */
        const val SHARE_ACTIVITY_UNAVAILABLE = -1
        /**
         * Error code sent with onLeaderboardError when submitLeaderboardScores ends up with no
         * usable score item.
         */
        const val INVALID_ARGUMENT = -2
        /**
         * Sent on onAntiAddictionCallback when quickCheck has no activity or no identifier, before
         * the compliance SDK is called.
         */
        const val COMPLIANCE_CONFIGURATION_ERROR = 1200
        /**
         * Code emitted on onRepResult for success; failures pass the SDK's own code through
         * instead.
         */
        const val REP_SUCCESS = 0
    }

    /**
     * Replaced on every initialize call that finds an activity. Read by isLogin, login,
     * getCurrentProfile, logOut, quickCheck and momentOpen.
     */
    private var godotTapTap: GodotTapTap? = null
    /**
     * Replaced on each adInitialize call that finds an activity. The ad methods that use it treat
     * null as not initialized.
     */
    private var godotTapAd: GodotTapAd? = null
    /**
     * Set once and never cleared, so the SDK-wide listeners are registered at most once per plugin
     * instance, even if initialize runs again.
     */
    private var moduleCallbacksRegistered = false

    /**
     * Godot looks the plugin up by this name, so scripts must use the same string. It repeats
     * TAG's text but does not reference it.
     */
    override fun getPluginName() = "GodotTapTapSDK"

    /**
     * Every name passed to emitSignal has to be declared here with argument classes in the same
     * order. Int parameters use javaObjectType, which is java.lang.Integer, because the emitted
     * values are boxed Ints. Adding a signal means adding an entry here plus an emitSignal call
     * that passes the same types.
     */
    @Suppress("unused")
    override fun getPluginSignals(): MutableSet<SignalInfo> = mutableSetOf(
        SignalInfo("onLoginResult", Int::class.javaObjectType, String::class.java),
        SignalInfo("onAntiAddictionCallback", Int::class.javaObjectType),
        SignalInfo("onTapMomentCallBack", Int::class.javaObjectType),
        SignalInfo("onUpdateCancelled"),
        SignalInfo("onLicenseValidated"),
        SignalInfo("onDLCQueryResult", Int::class.javaObjectType, String::class.java),
        SignalInfo("onDLCPurchaseResult", String::class.java, Int::class.javaObjectType),
        SignalInfo("onShareResult", Int::class.javaObjectType),
        SignalInfo("onAchievementResult", Int::class.javaObjectType, String::class.java),
        SignalInfo("onAchievementError", String::class.java, Int::class.javaObjectType, String::class.java),
        SignalInfo("onRepResult", Int::class.javaObjectType, String::class.java),
        SignalInfo("onCloudSaveStatus", Int::class.javaObjectType),
        SignalInfo("onCloudSaveArchiveCreated", String::class.java),
        SignalInfo("onCloudSaveArchiveUpdated", String::class.java),
        SignalInfo("onCloudSaveArchiveDeleted", String::class.java),
        SignalInfo("onCloudSaveArchiveList", String::class.java),
        SignalInfo("onCloudSaveArchiveData", String::class.java),
        SignalInfo("onCloudSaveArchiveCover", String::class.java),
        SignalInfo("onCloudSaveError", Int::class.javaObjectType, String::class.java),
        SignalInfo("onRelationMessengerResult", Int::class.javaObjectType),
        SignalInfo("onRelationFansCountChanged", Int::class.javaObjectType, Int::class.javaObjectType),
        SignalInfo("onRelationUnreadMessageCountChanged", Int::class.javaObjectType, Int::class.javaObjectType),
        SignalInfo("onRelationGameInvite", String::class.java, String::class.java),
        SignalInfo("onRelationTeamInvite", String::class.java, String::class.java, String::class.java),
        SignalInfo("onLeaderboardStatus", Int::class.javaObjectType, String::class.java),
        SignalInfo("onLeaderboardShareSuccess", String::class.java),
        SignalInfo("onLeaderboardShareError", String::class.java),
        SignalInfo("onLeaderboardSubmitScores", String::class.java),
        SignalInfo("onLeaderboardScores", String::class.java),
        SignalInfo("onLeaderboardCurrentScore", String::class.java),
        SignalInfo("onLeaderboardPlayerCenteredScores", String::class.java),
        SignalInfo("onLeaderboardError", String::class.java, Int::class.javaObjectType, String::class.java),
        SignalInfo("onAdLoaded", String::class.java),
        SignalInfo("onAdCached", String::class.java),
        SignalInfo("onAdError", Int::class.javaObjectType, String::class.java),
        SignalInfo("onAdClosed", Int::class.javaObjectType, String::class.java),
        SignalInfo("onAdOaidReady", String::class.java),
    )

    /**
     * A null activity logs and returns, leaving any earlier godotTapTap in place.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun initialize(
        clientId: String,
        clientToken: String,
        region: String,
        enableLog: Boolean,
    ) {
        // Copying the activity into a local lets the null check smart-cast for the rest of the
        // method.
        val activity = activity
        if (activity == null) {
            Log.e(TAG, "TapSDK initialization failed because the activity is unavailable")
            return
        }

        // The also block starts SDK initialization before the assignment completes, so the field
        // holds the new wrapper only after initialize has been called on it.
        godotTapTap = GodotTapTap.Builder().apply {
            this.clientId = clientId
            this.clientToken = clientToken
            this.region = region
            this.enableLog = enableLog
        }.build().also { sdk ->
            sdk.initialize(activity) {
                // Listeners are registered only once the wrapper runs this completion lambda.
                // Until then, license, DLC, achievement, relation and other module results produce
                // no signals.
                registerCallbacks()
            }
        }
    }

    /**
     * Reports false when initialize has not created the wrapper.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun isLogin(): Boolean = godotTapTap?.isLogin() ?: false

    /**
     * When the activity or wrapper is missing, this emits LOGIN_FAILED with an empty string right
     * away. Otherwise onLoginResult carries the code and account JSON that the wrapper's callback
     * supplies.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun login() {
        val activity = activity
        val sdk = godotTapTap
        if (activity == null || sdk == null) {
            emitSignal("onLoginResult", LOGIN_FAILED, "")
            return
        }

        sdk.login(activity) { code, accountJson ->
            emitSignal("onLoginResult", code, accountJson)
        }
    }

    /**
     * Null when initialize has not run; otherwise the wrapper's result is returned as is.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun getCurrentProfile(): String? = godotTapTap?.getCurrentProfile()

    /**
     * Compliance is exited first, whether or not the wrapper exists. The wrapper then logs out
     * only if it is present.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun logOut() {
        TapTapCompliance.exit()
        godotTapTap?.logOut()
    }

    /**
     * Builds a new ad wrapper on each call that finds an activity, dropping any previous one. It
     * also starts an OAID fetch whose result feeds the wrapper and Godot.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun adInitialize(
        mediaId: String,
        mediaName: String,
        mediaKey: String,
        enableDebug: Boolean,
    ) {
        val activity = activity
        if (activity == null) {
            Log.e(TAG, "TapADN initialization failed because the activity is unavailable")
            return
        }

        // The initialize completion lambda is empty, so no signal marks the end of ad
        // initialization.
        godotTapAd = GodotTapAd.Builder().apply {
            this.mediaId = mediaId
            this.mediaName = mediaName
            this.mediaKey = mediaKey
            this.enableDebug = enableDebug
        }.build().also { ad ->
            ad.initialize(activity) { }
        }

        // Fetch the OAID asynchronously; a non-blank result is passed to the ad SDK and signaled.
        val appContext = activity.applicationContext
        // The lambda reads the godotTapAd field when it runs, not when the fetch starts. If
        // adInitialize runs again before the fetch returns, the OAID goes to the newest wrapper.
        OaidHelper.fetch(appContext) { oaid ->
            if (oaid.isNotBlank()) {
                // The OAID signal is emitted whether or not an ad instance takes the value.
                godotTapAd?.setOaid(oaid)
                emitSignal("onAdOaidReady", oaid)
            }
        }
    }

    /**
     * Goes to the helper directly, so it does not depend on godotTapAd or on adInitialize having
     * run.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun adGetOaid(): String = OaidHelper.getOaid()

    /**
     * Ignored before adInitialize. Unlike the fetch in adInitialize, it never emits onAdOaidReady.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun adSetOaid(oaid: String) {
        godotTapAd?.setOaid(oaid)
    }

    /**
     * Does nothing until adInitialize has created the wrapper.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun adSetPersonalized(enabled: Boolean) {
        godotTapAd?.setPersonalizedAd(enabled)
    }

    /**
     * Maps the wrapper's result codes to three signals keyed by the requested spaceId. A code
     * matching none of AD_LOADED, AD_CACHED or AD_ERROR is dropped without a signal. For example,
     * a load that reports AD_CACHED emits onAdCached(spaceId).
     */
    @Suppress("unused")
    @UsedByGodot
    private fun adLoadRewardVideo(
        spaceId: String,
        rewardName: String,
        rewardAmount: String,
        userId: String,
        extra: String,
    ) {
        val ad = godotTapAd
        if (ad == null) {
            // A missing wrapper is reported through the same onAdError signal as a failed load,
            // with a fixed message.
            emitSignal("onAdError", GodotTapAd.AD_ERROR, "TapADN not initialized")
            return
        }
        ad.loadRewardVideo(spaceId, rewardName, rewardAmount, userId, extra) { code, msg ->
            when (code) {
                GodotTapAd.AD_LOADED -> emitSignal("onAdLoaded", spaceId)
                GodotTapAd.AD_CACHED -> emitSignal("onAdCached", spaceId)
                GodotTapAd.AD_ERROR -> emitSignal("onAdError", GodotTapAd.AD_ERROR, msg)
            }
        }
    }

    /**
     * Every outcome arrives as onAdClosed, including failure to start. AD_ERROR with an empty
     * token marks the case where no ad was shown.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun adShowRewardVideo() {
        val activity = activity
        val ad = godotTapAd
        if (activity == null || ad == null) {
            emitSignal("onAdClosed", GodotTapAd.AD_ERROR, "")
            return
        }
        // The code and token from the wrapper are forwarded unchanged.
        ad.showRewardVideo(activity) { code, token ->
            emitSignal("onAdClosed", code, token)
        }
    }

    @Suppress("unused")
    @UsedByGodot
    private fun adIsReady(): Boolean = godotTapAd?.isReady ?: false

    /**
     * A blank argument falls back to the logged-in account's open id. For example, quickCheck("
     * ") with a logged-in user uses that open id. With nobody logged in, the fallback is empty, so
     * the method emits COMPLIANCE_CONFIGURATION_ERROR and returns without starting compliance. The
     * real compliance result arrives later through the listener set in registerCallbacks.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun quickCheck(userIdentifier: String) {
        val activity = activity
        // takeIf turns a whitespace-only argument into null so the elvis fallback applies. orEmpty
        // covers both a missing wrapper and a null open id.
        val identifier = userIdentifier.takeIf { it.isNotBlank() }
            ?: godotTapTap?.getCurrentOpenId().orEmpty()
        if (activity == null || identifier.isBlank()) {
            Log.w(TAG, "Compliance requires a logged-in TapTap account or an explicit user identifier")
            emitSignal("onAntiAddictionCallback", COMPLIANCE_CONFIGURATION_ERROR)
            return
        }

        TapTapCompliance.startup(activity, identifier)
    }

    /**
     * Reads the SDK's age range and remaining time fresh on each call and packs them into one JSON
     * object string with the keys age_range and remain_time.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun complianceInfo(): String = JSONObject()
        .put("age_range", TapTapCompliance.getAgeRange())
        .put("remain_time", TapTapCompliance.getRemainingTime())
        .toString()

    /**
     * Same call as the first step of logOut, but without logging the account out.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun antiExit() {
        TapTapCompliance.exit()
    }

    /**
     * Only checks that initialize created the wrapper. The result of opening comes back as
     * onTapMomentCallBack through the listener registered after initialization.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun momentOpen() {
        if (godotTapTap == null) {
            Log.w(TAG, "TapSDK must be initialized before opening TapTap Moment")
            return
        }
        TapTapMoment.open()
    }

    /**
     * No signal declared in this plugin reports the outcome of this check.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun checkForceUpdate() {
        TapTapUpdate.checkForceUpdate()
    }

    /**
     * Without an activity it returns with no signal. With one, only a user cancel is reported, as
     * onUpdateCancelled.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun updateGame() {
        val activity = activity ?: return
        TapTapUpdate.updateGame(
            activity,
            object : TapTapUpdateCallback {
                override fun onCancel() {
                    emitSignal("onUpdateCancelled")
                }
            },
        )
    }

    /**
     * Does nothing when no activity is available. A successful check reaches Godot as
     * onLicenseValidated through the license listener; no failure signal exists here.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun checkLicense(forceCheck: Boolean) {
        activity?.let { activity ->
            TapTapLicense.checkLicense(activity, forceCheck)
        }
    }

    /**
     * skuIdsJson must be a JSON string array such as ["dlc_a","dlc_b"]. Blank or malformed input
     * becomes an empty list and is still passed to the SDK. Results arrive as onDLCQueryResult.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun queryDLC(skuIdsJson: String) {
        activity?.let { activity ->
            TapTapLicense.queryDLC(activity, parseStringList(skuIdsJson))
        }
    }

    /**
     * The result arrives as onDLCPurchaseResult with the sku id and code, through the DLC
     * listener.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun purchaseDLC(skuId: String) {
        activity?.let { activity ->
            TapTapLicense.purchaseDLC(activity, skuId)
        }
    }

    /**
     * Returns the SDK's share result synchronously and also emits it as onShareResult, so scripts
     * can use either the return value or the signal.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun share(
        title: String,
        contents: String,
        hashtagIds: String,
        groupLabelId: String,
        imageUrisJson: String,
        failUrl: String,
    ): Int {
        val activity = activity ?: return SHARE_ACTIVITY_UNAVAILABLE
        val builder = TapTapShareBuilder()
            .addTitle(title)
            .addContents(contents)
            .addHashtagIds(hashtagIds)
            .addGroupLabelId(groupLabelId)
            .addFailUrl(failUrl)
        // imageUrisJson is a JSON string array, and each entry is turned into a Uri. Footer images
        // are added only when the list is non-empty, so a blank or malformed array leaves the
        // builder without them.
        val imageUris = parseStringList(imageUrisJson).mapTo(ArrayList(), Uri::parse)
        if (imageUris.isNotEmpty()) {
            builder.addFooterImageUrls(imageUris)
        }
        return builder.build().share(activity).also { result ->
            emitSignal("onShareResult", result)
        }
    }

    @Suppress("unused")
    @UsedByGodot
    private fun openReview() {
        TapTapReview.openReview()
    }

    /**
     * Returns nothing itself. Success and failure come back through the achievement listener as
     * onAchievementResult or onAchievementError.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun unlockAchievement(achievementId: String) {
        TapTapAchievement.unlock(achievementId)
    }

    /**
     * steps is forwarded unchanged, and results use the same achievement signals as unlocking.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun incrementAchievement(achievementId: String, steps: Int) {
        TapTapAchievement.increment(achievementId, steps)
    }

    @Suppress("unused")
    @UsedByGodot
    private fun showAchievements() {
        TapTapAchievement.showAchievements()
    }

    @Suppress("unused")
    @UsedByGodot
    private fun setAchievementToastEnabled(enabled: Boolean) {
        TapTapAchievement.setToastEnable(enabled)
    }

    /**
     * Success is mapped to REP_SUCCESS with an empty message, so for either outcome scripts read a
     * code and a message from onRepResult.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun openRep(url: String) {
        TapTapRep.open(
            url,
            object : TapRepResultCallback {
                override fun onRepSuccess() {
                    emitSignal("onRepResult", REP_SUCCESS, "")
                }

                override fun onRepFail(code: Int, msg: String) {
                    emitSignal("onRepResult", code, msg)
                }
            },
        )
    }

    /**
     * A blank or invalid properties string becomes an empty JSON object, so the event is still
     * logged, just without properties.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun logAnalyticsEvent(name: String, propertiesJson: String) {
        TapTapEvent.logEvent(name, parseJsonObject(propertiesJson))
    }

    @Suppress("unused")
    @UsedByGodot
    private fun setAnalyticsUserId(userId: String, propertiesJson: String) {
        TapTapEvent.setUserId(userId, parseJsonObject(propertiesJson))
    }

    @Suppress("unused")
    @UsedByGodot
    private fun clearAnalyticsUser() {
        TapTapEvent.clearUser()
    }

    /**
     * A null device id becomes an empty string, so Godot receives a string rather than null.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun getAnalyticsDeviceId(): String = TapTapEvent.getDeviceId().orEmpty()

    @Suppress("unused")
    @UsedByGodot
    private fun addAnalyticsCommon(propertiesJson: String) {
        TapTapEvent.addCommon(parseJsonObject(propertiesJson))
    }

    /**
     * keysJson is a JSON string array spread into the vararg. For example, ["level","vip"] passes
     * those two keys, while a blank or invalid value calls the SDK with zero keys.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun clearAnalyticsCommon(keysJson: String) {
        TapTapEvent.clearCommonProperties(*parseStringList(keysJson).toTypedArray())
    }

    @Suppress("unused")
    @UsedByGodot
    private fun clearAllAnalyticsCommon() {
        TapTapEvent.clearAllCommonProperties()
    }

    /**
     * This and the device and user property calls below forward the parsed object unchanged.
     * Invalid JSON is replaced by an empty object rather than causing the call to be skipped.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun deviceInitialize(propertiesJson: String) {
        TapTapEvent.deviceInitialize(parseJsonObject(propertiesJson))
    }

    @Suppress("unused")
    @UsedByGodot
    private fun deviceUpdate(propertiesJson: String) {
        TapTapEvent.deviceUpdate(parseJsonObject(propertiesJson))
    }

    @Suppress("unused")
    @UsedByGodot
    private fun deviceAdd(propertiesJson: String) {
        TapTapEvent.deviceAdd(parseJsonObject(propertiesJson))
    }

    @Suppress("unused")
    @UsedByGodot
    private fun userInitialize(propertiesJson: String) {
        TapTapEvent.userInitialize(parseJsonObject(propertiesJson))
    }

    @Suppress("unused")
    @UsedByGodot
    private fun userUpdate(propertiesJson: String) {
        TapTapEvent.userUpdate(parseJsonObject(propertiesJson))
    }

    @Suppress("unused")
    @UsedByGodot
    private fun userAdd(propertiesJson: String) {
        TapTapEvent.userAdd(parseJsonObject(propertiesJson))
    }

    @Suppress("unused")
    @UsedByGodot
    private fun setAnalyticsOAID(oaid: String) {
        TapTapEvent.setOAID(oaid)
    }

    @Suppress("unused")
    @UsedByGodot
    private fun logDeviceLoginEvent() {
        TapTapEvent.logDeviceLoginEvent()
    }

    /**
     * metadataJson supplies name, summary, extra and playtime; missing keys become empty strings
     * or 0. The file paths reach the SDK as given. The new archive or an error comes back through
     * a fresh request callback.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun createCloudArchive(
        metadataJson: String,
        dataFilePath: String,
        coverFilePath: String,
    ) {
        TapTapCloudSave.createArchive(
            parseArchiveMetadata(metadataJson),
            dataFilePath,
            coverFilePath,
            cloudSaveRequestCallback(),
        )
    }

    /**
     * Uses the same metadata rules as createCloudArchive, with the target archive chosen by
     * archiveUuid.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun updateCloudArchive(
        archiveUuid: String,
        metadataJson: String,
        dataFilePath: String,
        coverFilePath: String,
    ) {
        TapTapCloudSave.updateArchive(
            archiveUuid,
            parseArchiveMetadata(metadataJson),
            dataFilePath,
            coverFilePath,
            cloudSaveRequestCallback(),
        )
    }

    /**
     * Reported as onCloudSaveArchiveDeleted with the archive JSON, or as onCloudSaveError.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun deleteCloudArchive(archiveUuid: String) {
        TapTapCloudSave.deleteArchive(archiveUuid, cloudSaveRequestCallback())
    }

    /**
     * The archives arrive together as one JSON array string on onCloudSaveArchiveList.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun getCloudArchiveList() {
        TapTapCloudSave.getArchiveList(cloudSaveRequestCallback())
    }

    /**
     * The two ids correspond to the uuid and fileId fields of the archive JSON emitted by the
     * other cloud save signals. The bytes arrive Base64-encoded on onCloudSaveArchiveData.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun getCloudArchiveData(archiveUuid: String, archiveFileId: String) {
        TapTapCloudSave.getArchiveData(archiveUuid, archiveFileId, cloudSaveRequestCallback())
    }

    /**
     * Same id pairing as getCloudArchiveData; the cover bytes arrive Base64-encoded on
     * onCloudSaveArchiveCover.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun getCloudArchiveCover(archiveUuid: String, archiveFileId: String) {
        TapTapCloudSave.getArchiveCover(archiveUuid, archiveFileId, cloudSaveRequestCallback())
    }

    @Suppress("unused")
    @UsedByGodot
    private fun prepareRelation() {
        TapTapRelation.prepare()
    }

    @Suppress("unused")
    @UsedByGodot
    private fun startRelationMessenger() {
        TapTapRelation.startMessenger()
    }

    @Suppress("unused")
    @UsedByGodot
    private fun inviteRelationGame() {
        TapTapRelation.inviteGame()
    }

    @Suppress("unused")
    @UsedByGodot
    private fun inviteRelationTeam(teamId: String) {
        TapTapRelation.inviteTeam(teamId)
    }

    @Suppress("unused")
    @UsedByGodot
    private fun showRelationUserProfile(openId: String, unionId: String) {
        TapTapRelation.showTapUserProfile(openId, unionId)
    }

    /**
     * A synchronous read from the SDK. Changes are also pushed as onRelationFansCountChanged once
     * the listeners are registered.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun getRelationNewFansCount(): Int = TapTapRelation.getNewFansCount()

    @Suppress("unused")
    @UsedByGodot
    private fun getRelationUnreadMessageCount(): Int = TapTapRelation.getUnreadMessageCount()

    @Suppress("unused")
    @UsedByGodot
    private fun destroyRelation() {
        TapTapRelation.destroy()
    }

    /**
     * Unlike the load methods, this passes the collection string to the SDK unchanged instead of
     * through parseLeaderboardCollection. Nothing happens without an activity.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun openLeaderboard(leaderboardId: String, collection: String) {
        activity?.let { activity ->
            TapTapLeaderboard.openLeaderboard(activity, leaderboardId, collection)
        }
    }

    @Suppress("unused")
    @UsedByGodot
    private fun showLeaderboardUserProfile(openId: String, unionId: String) {
        activity?.let { activity ->
            TapTapLeaderboard.showTapUserProfile(activity, openId, unionId)
        }
    }

    /**
     * scoresJson is a JSON array of objects with leaderboardId and score. For example,
     * [{"leaderboardId":"a","score":10},{"score":5}] submits one item, (a, 10), because the second
     * entry has no id. If no usable item remains, onLeaderboardError fires with INVALID_ARGUMENT
     * and the SDK is not called.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun submitLeaderboardScores(scoresJson: String) {
        val scores = parseLeaderboardScoreItems(scoresJson)
        if (scores.isEmpty()) {
            emitSignal(
                "onLeaderboardError",
                "submitScores",
                INVALID_ARGUMENT,
                "At least one score is required",
            )
            return
        }

        // The first argument of onLeaderboardError names the operation, so one handler can tell
        // submitScores, loadScores, loadCurrentScore and loadPlayerCenteredScores apart.
        TapTapLeaderboard.submitScores(scores, object : ITapTapLeaderboardResponseCallback<SubmitScoresResponse> {
            override fun onSuccess(data: SubmitScoresResponse) {
                emitSignal("onLeaderboardSubmitScores", submitScoresToJson(data))
            }

            override fun onFailure(errorCode: Int, errorMsg: String) {
                emitSignal("onLeaderboardError", "submitScores", errorCode, errorMsg)
            }
        })
    }

    /**
     * A blank nextPage or periodToken is sent as null. For paging, pass back the nextPage value
     * from an earlier onLeaderboardScores payload; when the response had none, that key is absent
     * from the JSON.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun loadLeaderboardScores(
        leaderboardId: String,
        collection: String,
        nextPage: String,
        periodToken: String,
    ) {
        TapTapLeaderboard.loadLeaderboardScores(
            leaderboardId,
            parseLeaderboardCollection(collection),
            nextPage.takeIf { it.isNotBlank() },
            periodToken.takeIf { it.isNotBlank() },
            object : ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse> {
                override fun onSuccess(data: LeaderboardScoresResponse) {
                    emitSignal("onLeaderboardScores", leaderboardScoresToJson(data))
                }

                override fun onFailure(errorCode: Int, errorMsg: String) {
                    emitSignal("onLeaderboardError", "loadScores", errorCode, errorMsg)
                }
            },
        )
    }

    /**
     * Any collection other than friends, in any letter case, becomes PUBLIC. A blank periodToken
     * is sent as null.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun loadCurrentLeaderboardScore(
        leaderboardId: String,
        collection: String,
        periodToken: String,
    ) {
        TapTapLeaderboard.loadCurrentPlayerLeaderboardScore(
            leaderboardId,
            parseLeaderboardCollection(collection),
            periodToken.takeIf { it.isNotBlank() },
            object : ITapTapLeaderboardResponseCallback<UserScoreResponse> {
                override fun onSuccess(data: UserScoreResponse) {
                    emitSignal("onLeaderboardCurrentScore", userScoreToJson(data))
                }

                override fun onFailure(errorCode: Int, errorMsg: String) {
                    emitSignal("onLeaderboardError", "loadCurrentScore", errorCode, errorMsg)
                }
            },
        )
    }

    /**
     * A limit of zero or below is sent as null rather than forwarded. For example, limit 0 passes
     * null and limit 20 passes 20.
     */
    @Suppress("unused")
    @UsedByGodot
    private fun loadPlayerCenteredLeaderboardScores(
        leaderboardId: String,
        collection: String,
        periodToken: String,
        limit: Int,
    ) {
        TapTapLeaderboard.loadPlayerCenteredScores(
            leaderboardId,
            parseLeaderboardCollection(collection),
            periodToken.takeIf { it.isNotBlank() },
            limit.takeIf { it > 0 },
            object : ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse> {
                override fun onSuccess(data: LeaderboardScoresResponse) {
                    emitSignal("onLeaderboardPlayerCenteredScores", leaderboardScoresToJson(data))
                }

                override fun onFailure(errorCode: Int, errorMsg: String) {
                    emitSignal("onLeaderboardError", "loadPlayerCenteredScores", errorCode, errorMsg)
                }
            },
        )
    }

    /**
     * Installs one or two listeners per SDK module, each of which emits a plugin signal. They call
     * emitSignal on this plugin and never read godotTapTap, so they keep working when initialize
     * replaces the wrapper.
     */
    private fun registerCallbacks() {
        if (moduleCallbacksRegistered) {
            return
        }
        // The flag is set before the registrations run, so a second completion callback from any
        // wrapper returns at the check above.
        moduleCallbacksRegistered = true

        TapTapCompliance.registerComplianceCallback(object : TapTapComplianceCallback {
            // The extra map is ignored; only the code reaches Godot.
            override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
                emitSignal("onAntiAddictionCallback", code)
            }
        })
        TapTapMoment.setCallback(object : TapTapMoment.TapTapMomentCallback {
            // Only the error code is forwarded; msg is dropped.
            override fun onCallback(errorCode: Int, msg: String?) {
                emitSignal("onTapMomentCallBack", errorCode)
            }
        })
        TapTapLicense.registerLicenseCallback(object : TapTapLicenseCallback {
            override fun onLicenseSuccess() {
                emitSignal("onLicenseValidated")
            }
        })
        TapTapLicense.registerDLCCallback(object : TapTapDLCCallback {
            // Builds a JSON object that maps each sku id to its state. For example, {dlc_a=1}
            // becomes {"dlc_a":1}. A null map yields "{}", and the code is still forwarded.
            override fun onQueryResult(code: Int, data: HashMap<String, Int>?) {
                val skuStates = JSONObject()
                data?.forEach { (skuId, state) ->
                    skuStates.put(skuId, state)
                }
                emitSignal("onDLCQueryResult", code, skuStates.toString())
            }

            override fun onPurchaseResult(skuId: String, code: Int) {
                emitSignal("onDLCPurchaseResult", skuId, code)
            }
        })
        TapTapAchievement.registerCallback(object : TapAchievementCallback {
            // A null result is sent as "{}", so the second argument of onAchievementResult is a
            // JSON object string in both cases.
            override fun onAchievementSuccess(code: Int, achievementResult: TapTapAchievementResult?) {
                emitSignal(
                    "onAchievementResult",
                    code,
                    achievementResult?.let(::achievementResultToJson)
                        ?: JSONObject().toString(),
                )
            }

            override fun onAchievementFailure(id: String, code: Int, message: String) {
                emitSignal("onAchievementError", id, code, message)
            }
        })
        // Reports module status only. Per-request cloud save results come through
        // cloudSaveRequestCallback instead.
        TapTapCloudSave.registerCloudSaveCallback(object : TapCloudSaveCallback {
            override fun onResult(code: Int) {
                emitSignal("onCloudSaveStatus", code)
            }
        })
        TapTapRelation.registerRelationCallback(object : TapTapRelationCallback {
            override fun onMessengerCodeResult(code: Int) {
                emitSignal("onRelationMessengerResult", code)
            }

            override fun onNewFansCountChanged(code: Int, newFansCount: Int) {
                emitSignal("onRelationFansCountChanged", code, newFansCount)
            }

            override fun onUnreadMessageCountChanged(code: Int, unreadMessageCount: Int) {
                emitSignal("onRelationUnreadMessageCountChanged", code, unreadMessageCount)
            }
        })
        TapTapRelation.registerRelationInviteCallback(object : TapTapRelationInviteCallback {
            override fun onGameInviteReceived(openId: String, unionId: String) {
                emitSignal("onRelationGameInvite", openId, unionId)
            }

            override fun onTeamInviteReceived(openId: String, unionId: String, teamId: String) {
                emitSignal("onRelationTeamInvite", openId, unionId, teamId)
            }
        })
        TapTapLeaderboard.registerLeaderboardCallback(object : TapTapLeaderboardCallback {
            override fun onLeaderboardResult(code: Int, data: String) {
                emitSignal("onLeaderboardStatus", code, data)
            }
        })
        TapTapLeaderboard.setShareCallback(object : ITapTapLeaderboardShareCallback {
            override fun onShareSuccess(localUri: String) {
                emitSignal("onLeaderboardShareSuccess", localUri)
            }

            // A Throwable without a message is sent as an empty string.
            override fun onShareFailed(error: Throwable) {
                emitSignal("onLeaderboardShareError", error.message.orEmpty())
            }
        })
    }

    /**
     * achievementType is written via toString, so the JSON holds its text form.
     */
    private fun achievementResultToJson(result: TapTapAchievementResult): String =
        JSONObject()
            .put("achievementId", result.achievementId)
            .put("achievementName", result.achievementName)
            .put("achievementType", result.achievementType.toString())
            .put("currentSteps", result.currentSteps)
            .toString()

    /**
     * Never throws. Blank input gives an empty object without logging, and any parse failure is
     * logged and also gives an empty object. For example, '{"level":3}' yields one key, while
     * '[1]' is not an object and yields {}.
     */
    private fun parseJsonObject(value: String): JSONObject {
        if (value.isBlank()) {
            return JSONObject()
        }

        return try {
            JSONObject(value)
        } catch (error: Exception) {
            Log.w(TAG, "Invalid JSON object passed to TapTap SDK", error)
            JSONObject()
        }
    }

    /**
     * Blank input returns an empty list without logging. Otherwise each element is read with
     * getString; any failure is logged and returns an empty list, discarding elements already
     * read. For example, '["a","b"]' gives [a, b], while '{}' fails as an array and gives [].
     */
    private fun parseStringList(value: String): List<String> {
        if (value.isBlank()) {
            return emptyList()
        }

        return try {
            val array = JSONArray(value)
            // The capacity hint equals the element count, so the list does not need to grow while
            // it is filled.
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    add(array.getString(index))
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Invalid JSON string array passed to TapTap SDK", error)
            emptyList()
        }
    }

    /**
     * Creates a new callback object for every cloud save request, all with the same mapping to
     * signals. Single archives go out as JSON object strings, lists as a JSON array string, and
     * file contents as Base64.
     */
    private fun cloudSaveRequestCallback(): TapCloudSaveRequestCallback =
        object : TapCloudSaveRequestCallback {
            override fun onArchiveCreated(data: ArchiveData) {
                emitSignal("onCloudSaveArchiveCreated", archiveToJson(data))
            }

            override fun onArchiveUpdated(data: ArchiveData) {
                emitSignal("onCloudSaveArchiveUpdated", archiveToJson(data))
            }

            override fun onArchiveDeleted(data: ArchiveData) {
                emitSignal("onCloudSaveArchiveDeleted", archiveToJson(data))
            }

            override fun onArchiveListResult(data: List<ArchiveData>) {
                // archiveToJson returns a string, so each item is parsed back into a JSONObject.
                // Putting the string itself would nest each archive as an escaped string instead
                // of an object.
                val array = JSONArray()
                data.forEach { item ->
                    array.put(JSONObject(archiveToJson(item)))
                }
                emitSignal("onCloudSaveArchiveList", array.toString())
            }

            // NO_WRAP keeps the Base64 text on one line with no inserted line breaks.
            override fun onArchiveDataResult(data: ByteArray) {
                emitSignal(
                    "onCloudSaveArchiveData",
                    Base64.encodeToString(data, Base64.NO_WRAP),
                )
            }

            override fun onArchiveCoverResult(data: ByteArray) {
                emitSignal(
                    "onCloudSaveArchiveCover",
                    Base64.encodeToString(data, Base64.NO_WRAP),
                )
            }

            override fun onRequestError(code: Int, message: String) {
                emitSignal("onCloudSaveError", code, message)
            }
        }

    /**
     * Missing or mistyped fields fall back to the opt defaults: empty strings for name, summary
     * and extra, and 0 for playtime. For example, '{"name":"Slot 1"}' builds metadata with that
     * name, empty summary and extra, and playtime 0.
     */
    private fun parseArchiveMetadata(metadataJson: String): ArchiveMetadata {
        val json = parseJsonObject(metadataJson)
        return ArchiveMetadata.Builder()
            .setName(json.optString("name"))
            .setSummary(json.optString("summary"))
            .setExtra(json.optString("extra"))
            .setPlaytime(json.optInt("playtime"))
            .build()
    }

    /**
     * These keys are what scripts receive on the created, updated, deleted and list signals. A
     * null property is dropped by JSONObject.put rather than written as null.
     */
    private fun archiveToJson(data: ArchiveData): String =
        JSONObject()
            .put("uuid", data.uuid)
            .put("fileId", data.fileId)
            .put("name", data.name)
            .put("summary", data.summary)
            .put("extra", data.extra)
            .put("playtime", data.playtime)
            .put("saveSize", data.saveSize)
            .put("coverSize", data.coverSize)
            .put("createdTime", data.createdTime)
            .put("modifiedTime", data.modifiedTime)
            .toString()

    /**
     * Entries with a blank or missing leaderboardId are skipped, and a missing score counts as 0.
     * A non-object entry or non-array input throws, is logged, and empties the whole result. For
     * example, a blank scoresJson fails to parse and yields an empty list, which
     * submitLeaderboardScores reports as INVALID_ARGUMENT.
     */
    private fun parseLeaderboardScoreItems(scoresJson: String): List<SubmitScoresRequest.ScoreItem> =
        try {
            val array = JSONArray(scoresJson)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val leaderboardId = item.optString("leaderboardId")
                    if (leaderboardId.isNotBlank()) {
                        add(SubmitScoresRequest.ScoreItem(leaderboardId, item.optLong("score")))
                    }
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Invalid leaderboard score array", error)
            emptyList()
        }

    /**
     * Only "friends", in any letter case, selects FRIENDS. Empty or unknown values such as
     * "global" fall back to PUBLIC.
     */
    private fun parseLeaderboardCollection(value: String): LeaderboardCollection =
        if (value.equals("friends", ignoreCase = true)) {
            LeaderboardCollection.FRIENDS
        } else {
            LeaderboardCollection.PUBLIC
        }

    /**
     * Produces {"items":[...]}. When an item has no score, the nested score object is written
     * empty, because putting a null value removes the key.
     */
    private fun submitScoresToJson(data: SubmitScoresResponse): String {
        val items = JSONArray()
        data.items.forEach { item ->
            val score = item.score
            items.put(
                JSONObject()
                    .put("leaderboardId", item.leaderboardId)
                    .put("openId", item.openId)
                    .put("unionId", item.unionId)
                    .put("periodToken", item.periodToken)
                    .put(
                        "score",
                        JSONObject()
                            .put("newBest", score?.newBest)
                            .put("rawScore", score?.rawScore)
                            .put("scoreDisplay", score?.scoreDisplay),
                    ),
            )
        }
        return JSONObject().put("items", items).toString()
    }

    /**
     * nextPage is left out of the JSON when it is null, so a missing key means the response
     * carried no next-page token.
     */
    private fun leaderboardScoresToJson(data: LeaderboardScoresResponse): String {
        val scores = JSONArray()
        data.scores.forEach { score ->
            scores.put(scoreToJson(score))
        }

        return JSONObject()
            .put("leaderboard", leaderboardToJson(data.leaderboard))
            .put("scores", scores)
            .put("nextPage", data.nextPage)
            .toString()
    }

    /**
     * Both parts fall back to empty objects when null, so scripts can always find the
     * currentUserScore and leaderboard keys.
     */
    private fun userScoreToJson(data: UserScoreResponse): String =
        JSONObject()
            .put("currentUserScore", scoreToJson(data.currentUserScore))
            .put("leaderboard", leaderboardToJson(data.leaderboard))
            .toString()

    /**
     * A null leaderboard becomes an empty object instead of dropping the key. A null period leaves
     * out the period key.
     */
    private fun leaderboardToJson(leaderboard: Leaderboard?): JSONObject {
        if (leaderboard == null) {
            return JSONObject()
        }

        val availablePeriods = JSONArray()
        leaderboard.availablePeriods.forEach { period ->
            availablePeriods.put(
                JSONObject()
                    .put("display", period.display)
                    .put("periodToken", period.periodToken),
            )
        }

        return JSONObject()
            .put("id", leaderboard.id)
            .put("name", leaderboard.name)
            .put("availablePeriods", availablePeriods)
            .put(
                "period",
                leaderboard.period?.let {
                    JSONObject()
                        .put("display", it.display)
                        .put("periodToken", it.periodToken)
                },
            )
            .put("score", scoreToJson(leaderboard.score))
    }

    /**
     * A null score becomes an empty object rather than a missing key. The user's openid and
     * unionid are renamed to openId and unionId, and a null user drops the user key.
     */
    private fun scoreToJson(score: Score?): JSONObject {
        if (score == null) {
            return JSONObject()
        }

        return JSONObject()
            .put("rank", score.rank)
            .put("rankDisplay", score.rankDisplay)
            .put("score", score.score)
            .put("scoreDisplay", score.scoreDisplay)
            .put("scoreSubmittedTime", score.scoreSubmittedTime)
            .put(
                "user",
                score.user?.let {
                    JSONObject()
                        .put("avatar", it.avatar)
                        .put("name", it.name)
                        .put("openId", it.openid)
                        .put("unionId", it.unionid)
                },
            )
    }
}
