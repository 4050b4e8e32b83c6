/*
 * Lists the answer codes for a line invitation, each carrying a fixed numeric code.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee

/**
 * Only UnKnown has a negative code (-1); the others run 0 to 3.
 */
enum class AcceptResultCode(val code: Long) {
    /**
     * 未知错误
     */
    UnKnown(-1),

    /**
     *用户手动拒接
     */
    RejectByUser(0),
    /**
     * 没有权限
     */
    NoPermission(1),
    /**
     * 未实名认证
     */
    RealNameAuth(2),
    /**
     * 未绑定手机号
     */
    BindPhone(3)
}
