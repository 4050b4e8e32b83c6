/*
 * Exposes the current channel as a nullable ChannelInfo for callers.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.repo

import com.yymobile.core.channel.ChannelInfo

interface LineChannelRepository {
    fun currentChannel(): ChannelInfo?
}
