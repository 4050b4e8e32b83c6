package com.yy.mobile.pluginstartlive.lianmai.inchannel.establish

/**
 * 连麦的麦位：上麦者的uid和麦序。
 */
data class LineSeatInfo(val uid: Long, val micNo: Long)
