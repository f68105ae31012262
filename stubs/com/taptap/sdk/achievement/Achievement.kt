// Stand-in for the TapTap SDK's achievement service: steps are kept per achievement id in memory.
package com.taptap.sdk.achievement

import android.util.Log

enum class TapTapAchievementType { NORMAL, INCREMENTAL }

class TapTapAchievementResult(
    val achievementId: String,
    val achievementName: String,
    val achievementType: TapTapAchievementType,
    val currentSteps: Int,
)

interface TapAchievementCallback {
    fun onAchievementSuccess(code: Int, achievementResult: TapTapAchievementResult?)
    fun onAchievementFailure(id: String, code: Int, message: String)
}

object TapTapAchievement {
    const val CODE_UNLOCKED = 0
    const val CODE_INCREMENTED = 1
    const val ERROR_INVALID_ID = 2

    private val steps = mutableMapOf<String, Int>()
    private var callback: TapAchievementCallback? = null

    fun registerCallback(callback: TapAchievementCallback) {
        this.callback = callback
    }

    fun unlock(achievementId: String) = report(achievementId, 0, CODE_UNLOCKED, TapTapAchievementType.NORMAL)

    fun increment(achievementId: String, steps: Int) =
        report(achievementId, steps, CODE_INCREMENTED, TapTapAchievementType.INCREMENTAL)

    /**
     * This only logs; the TapTap SDK opens its achievement list page here.
     */
    fun showAchievements() {
        Log.i("TapTapAchievement", "showAchievements")
    }

    /**
     * The flag is only logged and kept nowhere, so later unlocks act the same; the SDK turns the
     * unlock toast on or off.
     */
    fun setToastEnable(enabled: Boolean) {
        Log.i("TapTapAchievement", "setToastEnable $enabled")
    }

    private fun report(id: String, added: Int, code: Int, type: TapTapAchievementType) {
        if (id.isBlank()) {
            callback?.onAchievementFailure(id, ERROR_INVALID_ID, "Achievement id is blank")
            return
        }
        val current = steps.getOrElse(id) { 0 } + added
        steps[id] = current
        // The id stands in for the name here, while the SDK returns the name set up for the
        // achievement.
        callback?.onAchievementSuccess(code, TapTapAchievementResult(id, id, type, current))
    }
}
