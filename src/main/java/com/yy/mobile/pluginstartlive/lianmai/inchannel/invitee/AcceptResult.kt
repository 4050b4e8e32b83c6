package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee

/**
 * 对连麦邀请的答复结果
 */
data class AcceptResult(
    /**
     * 是否应允这次邀请
     */
    val success: Boolean,
    /**
     * 应允的情况代码
     */
    val code: AcceptResultCode,
    /**
     * 应允的情况描述
     */
    val reason: String
)
