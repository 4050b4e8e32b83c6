/*
 * Reads CurrentChannel.info afresh on each call, so channel changes show at once; the result may
 * be null.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.repo

import com.yymobile.core.channel.ChannelInfo
import com.yymobile.core.channel.CurrentChannel

/**
 * 作用：宿主当前所在的频道。
 */
class LineChannelRepositoryImpl : LineChannelRepository {

    override fun currentChannel(): ChannelInfo? = CurrentChannel.info
}
