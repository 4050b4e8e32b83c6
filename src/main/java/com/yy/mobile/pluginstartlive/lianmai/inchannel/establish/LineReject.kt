package com.yy.mobile.pluginstartlive.lianmai.inchannel.establish

/**
 * 拒接连麦邀请的原因。
 */
enum class LineReject {
    /**
     * 用户手动拒接
     */
    ByUser,

    /**
     * 邀请超时，只在本地关闭
     */
    InvitationTimeout
}
