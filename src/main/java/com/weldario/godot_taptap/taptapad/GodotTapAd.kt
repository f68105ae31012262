package com.weldario.godot_taptap.taptapad

import android.app.Activity
import android.util.Log

import com.tapsdk.tapad.AdRequest
import com.tapsdk.tapad.TapAdConfig
import com.tapsdk.tapad.TapAdCustomController
import com.tapsdk.tapad.TapAdManager
import com.tapsdk.tapad.TapAdNative
import com.tapsdk.tapad.TapAdSdk
import com.tapsdk.tapad.TapRewardVideoAd

import org.json.JSONObject

/**
 * Godot interface for TapADN (TapTap Ads) reward video ads, with a privacy controller that
 * feeds a host-supplied OAID to the SDK.
 */
internal class GodotTapAd(
    private val mediaId: String,
    private val mediaName: String,
    private val mediaKey: String,
    private val enableDebug: Boolean
) {
    /**
     * All strings default to blank, and initialize refuses to start unless all three are set.
     */
    class Builder {
        var mediaId: String = ""
        var mediaName: String = ""
        var mediaKey: String = ""
        var enableDebug: Boolean = false
        fun build() = GodotTapAd(mediaId, mediaName, mediaKey, enableDebug)
    }

    companion object {
        private const val TAG = "GodotTapAd"

        /** Success codes forwarded back to GDScript. */
        const val AD_COMPLETED = 0
        /**
         * Non-negative codes mean success. One load may report both AD_LOADED and AD_CACHED, so
         * its onResult can run twice.
         */
        const val AD_LOADED = 1
        const val AD_CACHED = 2

        /** Error codes. */
        const val AD_ERROR = -1
        const val AD_SKIPPED = -2

        fun build(block: Builder.() -> Unit): GodotTapAd = Builder().apply(block).build()
    }

    private var adNative: TapAdNative? = null

    private var rewardVideoAd: TapRewardVideoAd? = null

    /**
     * Cached OAID fed back to TapADN through the privacy controller. Empty until set via
     * setOaid().
     */
    @Volatile
    private var cachedOaid: String = ""

    /** Whether the host grants consent for personalized ads. */
    @Volatile
    private var personalizedAd: Boolean = true

    fun initialize(activity: Activity, onInitialized: () -> Unit) {
        // Returning here skips onInitialized and leaves adNative null, so every later load reports
        // AD_ERROR.
        if (mediaId.isBlank() || mediaName.isBlank() || mediaKey.isBlank()) {
            Log.e(
                TAG,
                "TapADN requires mediaId, mediaName and mediaKey (apply at ssp.dirichlet.cn)"
            )
            return
        }
        activity.runOnUiThread {
            // A non-numeric mediaId becomes 0 instead of failing, e.g. "abc" gives 0.
            val config = TapAdConfig.Builder()
                .withMediaId(mediaId.toLongOrNull() ?: 0L)
                .withMediaName(mediaName)
                .withMediaKey(mediaKey)
                .enableDebug(enableDebug)
                .withCustomController(buildPrivacyController())
                .shakeEnabled(true)
                .build()
            // The SDK gets the application context, while adNative is created from the activity
            // itself.
            TapAdSdk.init(activity.applicationContext, config)
            adNative = TapAdManager.get().createAdNative(activity)
            onInitialized()
        }
    }

    /**
     * Builds a TapAdCustomController that feeds OAID, location and personalized-ad consent into
     * TapADN.
     * Godot-side code supplies the OAID string via setOaid(). Location use is disabled.
     */
    private fun buildPrivacyController(): TapAdCustomController {
        return object : TapAdCustomController() {
            override fun isCanUseLocation(): Boolean = false
            override fun isCanUseOaid(): Boolean = true
            /**
             * A blank OAID is reported as null. The field is read on every call, so the SDK sees
             * no OAID until setOaid supplies a non-blank one.
             */
            override fun getDevOaid(): String? = cachedOaid.ifBlank { null }
            override fun isCanUsePersonalizedAd(): Boolean = personalizedAd
        }
    }

    /**
     * Provide the OAID string obtained by the host app so TapADN can read it through the privacy
     * controller. Later updates are picked up automatically.
     */
    fun setOaid(oaid: String) {
        // Volatile so a value written on one thread is seen by the controller on whatever thread
        // it runs.
        cachedOaid = oaid
    }

    /** Consent for personalized ads. Default true. */
    fun setPersonalizedAd(enabled: Boolean) {
        personalizedAd = enabled
    }

    fun loadRewardVideo(
        spaceId: String,
        rewardName: String,
        rewardAmount: String,
        userId: String,
        extra: String,
        onResult: (code: Int, message: String) -> Unit
    ) {
        val ad = adNative
        if (ad == null) {
            onResult(AD_ERROR, "TapADN not initialized; call initialize() first")
            return
        }
        // Unparsable numbers fall back to 0, e.g. spaceId "x" gives 0 and rewardAmount "1.5" gives
        // 0, while "10" gives 10.
        val request = AdRequest.Builder()
            .withSpaceId(spaceId.toLongOrNull() ?: 0L)
            .withRewardName(rewardName)
            .withRewardAmount(rewardAmount.toIntOrNull() ?: 0)
            .withUserId(userId)
            .withExtra1(extra)
            .build()
        ad.loadRewardVideoAd(request, object : TapAdNative.RewardVideoAdListener {
            override fun onRewardVideoAdLoad(ad: TapRewardVideoAd) {
                // Each load replaces the held ad, so a newer load overrides an earlier ad that was
                // never shown.
                rewardVideoAd = ad
                onResult(AD_LOADED, "")
            }

            override fun onRewardVideoCached(ad: TapRewardVideoAd) {
                rewardVideoAd = ad
                onResult(AD_CACHED, "")
            }

            override fun onError(code: Int, message: String) {
                // An error drops any earlier loaded ad, so isReady turns false. The message is
                // JSON such as {"code":..,"msg":..}.
                rewardVideoAd = null
                onResult(
                    AD_ERROR,
                    JSONObject().put("code", code).put("msg", message).toString()
                )
            }
        })
    }

    /**
     * Show the previously cached ad. Callback fires exactly once:
     * 0 on complete (valid onRewardVerify), -1 on missing ad / video error / failed verification,
     * -2 on skip or close.
     */
    fun showRewardVideo(
        activity: Activity,
        onResult: (code: Int, message: String) -> Unit
    ) {
        val ad = rewardVideoAd
        if (ad == null) {
            onResult(AD_ERROR, "No cached reward video ad; load first")
            return
        }
        // The guard makes onResult fire once, so a close after the reward is verified still
        // reports AD_COMPLETED, not AD_SKIPPED.
        var done = false
        fun finish(code: Int, message: String) {
            if (done) return
            done = true
            onResult(code, message)
        }
        // The listener is attached before the show call so no event from the show is missed.
        ad.setRewardAdInteractionListener(object : TapRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow(ad: TapRewardVideoAd) = Unit
            override fun onAdClick(ad: TapRewardVideoAd) = Unit
            override fun onAdClose(ad: TapRewardVideoAd) {
                finish(AD_SKIPPED, "")
                // Release the closed ad; failures are ignored.
                runCatching { ad.dispose() }
            }

            override fun onVideoComplete(ad: TapRewardVideoAd) = Unit

            override fun onVideoError(ad: TapRewardVideoAd) {
                finish(AD_ERROR, "")
            }

            override fun onRewardVerify(
                ad: TapRewardVideoAd,
                isValid: Boolean,
                code: Int,
                verifyToken: String,
                extra1: Int,
                extra2: String
            ) {
                // The verify token is forwarded as the message; a reward that fails verification
                // is an error.
                if (isValid) finish(AD_COMPLETED, verifyToken) else finish(AD_ERROR, "")
            }

            override fun onSkippedVideo(ad: TapRewardVideoAd) {
                finish(AD_SKIPPED, "")
            }

            override fun onAdValidShow(ad: TapRewardVideoAd) = Unit
        })
        ad.showRewardVideoAd(activity)
        // An ad is shown only once; the next show needs a new load.
        rewardVideoAd = null
    }

    /**
     * True from a successful load until the next show or load error.
     */
    val isReady: Boolean
        get() = rewardVideoAd != null
}
