package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee

/**
 * 连麦邀请搜集的基本信息
 */
data class InvitationLetter(
    /**
     * 大频道的sid
     */
    val sid: Long,
    /**
     * 大频道的ssid
     */
    val ssid: Long,
    /**
     * 邀请连麦的人的uid
     */
    val inviterUid: Long,
    /**
     * 邀请的时间
     */
    val inviteTime: Long
)
