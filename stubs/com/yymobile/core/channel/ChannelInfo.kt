// Stand-in for the host's channel service: a channel's ids, and the channel the host is in (none
// until the host's part enters one).
package com.yymobile.core.channel

data class ChannelInfo(val topSid: Long, val subSid: Long)

object CurrentChannel {

    @Volatile
    var info: ChannelInfo? = null
}
