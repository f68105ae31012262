// Stand-in for TapADN, an ad service: a reward video loads from its request, keeps what the privacy
// controller said at load time, and plays through when shown; no ad is fetched or displayed.
package com.tapsdk.tapad

import android.app.Activity
import android.content.Context
import android.util.Log

open class TapAdCustomController {
    open fun isCanUseLocation(): Boolean = true
    open fun isCanUseOaid(): Boolean = true
    open fun getDevOaid(): String? = null
    open fun isCanUsePersonalizedAd(): Boolean = true
}

class TapAdConfig(
    val mediaId: Long,
    val mediaName: String,
    val mediaKey: String,
    val debug: Boolean,
    val customController: TapAdCustomController,
    val shakeEnabled: Boolean,
) {
    class Builder {
        private var mediaId = 0L
        private var mediaName = ""
        private var mediaKey = ""
        private var debug = false
        private var customController = TapAdCustomController()
        private var shakeEnabled = false

        fun withMediaId(mediaId: Long) = apply { this.mediaId = mediaId }
        fun withMediaName(mediaName: String) = apply { this.mediaName = mediaName }
        fun withMediaKey(mediaKey: String) = apply { this.mediaKey = mediaKey }
        fun enableDebug(debug: Boolean) = apply { this.debug = debug }
        fun withCustomController(controller: TapAdCustomController) = apply { customController = controller }
        fun shakeEnabled(enabled: Boolean) = apply { shakeEnabled = enabled }
        fun build() = TapAdConfig(mediaId, mediaName, mediaKey, debug, customController, shakeEnabled)
    }
}

object TapAdSdk {
    var config: TapAdConfig? = null
        private set

    fun init(context: Context, config: TapAdConfig) {
        this.config = config
        Log.i("TapAdSdk", "init mediaId=${config.mediaId} mediaName=${config.mediaName} debug=${config.debug}")
    }
}

class TapAdManager private constructor() {
    fun createAdNative(activity: Activity) = TapAdNative()

    companion object {
        private val instance = TapAdManager()
        fun get() = instance
    }
}

class AdRequest(val spaceId: Long, val rewardName: String, val rewardAmount: Int, val userId: String, val extra1: String) {
    class Builder {
        private var spaceId = 0L
        private var rewardName = ""
        private var rewardAmount = 0
        private var userId = ""
        private var extra1 = ""

        fun withSpaceId(spaceId: Long) = apply { this.spaceId = spaceId }
        fun withRewardName(rewardName: String) = apply { this.rewardName = rewardName }
        fun withRewardAmount(rewardAmount: Int) = apply { this.rewardAmount = rewardAmount }
        fun withUserId(userId: String) = apply { this.userId = userId }
        fun withExtra1(extra1: String) = apply { this.extra1 = extra1 }
        fun build() = AdRequest(spaceId, rewardName, rewardAmount, userId, extra1)
    }
}

class TapAdNative {
    companion object {
        const val ERROR_INVALID_SPACE_ID = 400
    }

    interface RewardVideoAdListener {
        fun onRewardVideoAdLoad(ad: TapRewardVideoAd)
        fun onRewardVideoCached(ad: TapRewardVideoAd)
        fun onError(code: Int, message: String)
    }

    /**
     * Both load callbacks fire at once, before this call returns. The real SDK fetches the ad over
     * the network and reports back later.
     */
    fun loadRewardVideoAd(request: AdRequest, listener: RewardVideoAdListener) {
        if (request.spaceId == 0L) {
            listener.onError(ERROR_INVALID_SPACE_ID, "Invalid space id")
            return
        }
        val controller = TapAdSdk.config?.customController ?: TapAdCustomController()
        val oaid = controller.getDevOaid()?.takeIf { controller.isCanUseOaid() }
        val ad = TapRewardVideoAd(request, oaid, controller.isCanUsePersonalizedAd())
        Log.i("TapAdNative", "loadRewardVideoAd space=${request.spaceId} oaid=$oaid personalized=${ad.personalized}")
        listener.onRewardVideoAdLoad(ad)
        listener.onRewardVideoCached(ad)
    }
}

class TapRewardVideoAd(val request: AdRequest, val oaid: String?, val personalized: Boolean) {
    enum class Playback { WATCHED, UNVERIFIED, SKIPPED, FAILED }

    companion object {
        const val REWARD_VERIFY_OK = 0
        const val REWARD_VERIFY_FAILED = 1

        /** Set by a test: how the viewer's next playback ends. */
        var nextPlayback = Playback.WATCHED
    }

    interface RewardAdInteractionListener {
        fun onAdShow(ad: TapRewardVideoAd)
        fun onAdClick(ad: TapRewardVideoAd)
        fun onAdClose(ad: TapRewardVideoAd)
        fun onVideoComplete(ad: TapRewardVideoAd)
        fun onVideoError(ad: TapRewardVideoAd)
        fun onRewardVerify(ad: TapRewardVideoAd, isValid: Boolean, code: Int, verifyToken: String, extra1: Int, extra2: String)
        fun onSkippedVideo(ad: TapRewardVideoAd)
        fun onAdValidShow(ad: TapRewardVideoAd)
    }

    private var listener: RewardAdInteractionListener? = null

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener) {
        this.listener = listener
    }

    /**
     * Every callback here fires in a fixed order before this call returns, and no video plays. The
     * real SDK shows the ad on its own screen and reports these events as the viewer watches.
     */
    fun showRewardVideoAd(activity: Activity) {
        val listener = listener ?: return
        val playback = nextPlayback
        nextPlayback = Playback.WATCHED
        listener.onAdShow(this)
        when (playback) {
            Playback.FAILED -> return listener.onVideoError(this)
            Playback.SKIPPED -> listener.onSkippedVideo(this)
            Playback.WATCHED, Playback.UNVERIFIED -> {
                listener.onAdValidShow(this)
                listener.onVideoComplete(this)
                val token = with(request) { "$spaceId:$userId:$rewardName:$rewardAmount:$extra1" }
                val valid = playback == Playback.WATCHED
                val code = if (valid) REWARD_VERIFY_OK else REWARD_VERIFY_FAILED
                listener.onRewardVerify(this, valid, code, token, request.rewardAmount, request.rewardName)
            }
        }
        listener.onAdClose(this)
    }

    fun dispose() {
        listener = null
    }
}
