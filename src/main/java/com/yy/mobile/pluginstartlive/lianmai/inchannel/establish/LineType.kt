/*
 * Invite modes for an inviter's invite; there is one, video with audio.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.establish

/**
 * 邀请连麦的方式。
 */
enum class LineType {
    VideoAndAudio
}
