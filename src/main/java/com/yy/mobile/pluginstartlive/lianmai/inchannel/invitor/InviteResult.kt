package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor

/**
 * 上麦邀请结果
 */
data class InviteResult(
    /**
     * 是否应允
     */
    val accept: Boolean,
    /**
     * 拒接的原因
     */
    val code: Long,
    val reason: String
)
