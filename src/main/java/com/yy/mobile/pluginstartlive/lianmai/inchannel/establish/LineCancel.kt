package com.yy.mobile.pluginstartlive.lianmai.inchannel.establish

/**
 * 取消连麦的原因。
 */
enum class LineCancel {
    /**
     * 用户手动取消
     */
    ByUser,

    /**
     * 邀请超时，不发出请求
     */
    InviteTimeout
}
