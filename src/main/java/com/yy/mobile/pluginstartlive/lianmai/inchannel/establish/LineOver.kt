package com.yy.mobile.pluginstartlive.lianmai.inchannel.establish

/**
 * 连麦结束的通知：所在频道和结束的麦位。
 */
data class LineOver(val sid: Long, val ssid: Long, val seatInfo: LineSeatInfo)
