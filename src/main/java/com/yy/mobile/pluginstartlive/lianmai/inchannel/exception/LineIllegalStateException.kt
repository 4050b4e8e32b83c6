package com.yy.mobile.pluginstartlive.lianmai.inchannel.exception

/**
 * 连麦状态不允许当前操作。
 * @param tips 给用户看的提示。
 * @param message 写进日志的描述。
 */
class LineIllegalStateException(val tips: String, message: String) : IllegalStateException(message)
