/*
 * Accept modes for Invitation.accept; there is one, video with audio.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.establish

/**
 * 接受连麦的方式。
 */
enum class LineAccept {
    VideoAndAudio
}
