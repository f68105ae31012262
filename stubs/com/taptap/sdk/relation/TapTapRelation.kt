// Stand-in for the TapTap SDK's relation (friends) service: counts and invites held in memory; no
// messenger or profile page opens.
package com.taptap.sdk.relation

import android.util.Log

interface TapTapRelationCallback {
    fun onMessengerCodeResult(code: Int)
    fun onNewFansCountChanged(code: Int, newFansCount: Int)
    fun onUnreadMessageCountChanged(code: Int, unreadMessageCount: Int)
}

interface TapTapRelationInviteCallback {
    fun onGameInviteReceived(openId: String, unionId: String)
    fun onTeamInviteReceived(openId: String, unionId: String, teamId: String)
}

object TapTapRelation {
    private const val TAG = "TapTapRelation"
    const val CODE_OK = 0
    const val MESSENGER_OPENED = 0

    private var callback: TapTapRelationCallback? = null
    private var inviteCallback: TapTapRelationInviteCallback? = null
    private var newFansCount = 0
    private var unreadMessageCount = 0

    fun registerRelationCallback(callback: TapTapRelationCallback) {
        this.callback = callback
    }

    fun registerRelationInviteCallback(callback: TapTapRelationInviteCallback) {
        inviteCallback = callback
    }

    fun prepare() {
        callback?.onNewFansCountChanged(CODE_OK, newFansCount)
        callback?.onUnreadMessageCountChanged(CODE_OK, unreadMessageCount)
    }

    fun startMessenger() {
        callback?.onMessengerCodeResult(MESSENGER_OPENED)
    }

    /**
     * Both invites are only logged; no friend gets an invite and no sharing page opens.
     */
    fun inviteGame() {
        Log.i(TAG, "inviteGame")
    }

    fun inviteTeam(teamId: String) {
        Log.i(TAG, "inviteTeam $teamId")
    }

    fun showTapUserProfile(openId: String, unionId: String) {
        Log.i(TAG, "showTapUserProfile $openId $unionId")
    }

    fun getNewFansCount() = newFansCount

    fun getUnreadMessageCount() = unreadMessageCount

    fun destroy() {
        callback = null
        inviteCallback = null
        Log.i(TAG, "destroy")
    }

    /** Called by a test: a friend invites the player to a game. */
    fun receiveGameInvite(openId: String, unionId: String) {
        inviteCallback?.onGameInviteReceived(openId, unionId)
    }

    /** Called by a test: a friend invites the player to a team. */
    fun receiveTeamInvite(openId: String, unionId: String, teamId: String) {
        inviteCallback?.onTeamInviteReceived(openId, unionId, teamId)
    }
}
