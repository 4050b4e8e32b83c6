/*
 * Reads LiveParamManager's parameter when the Completable is subscribed, not when publish() is
 * called, and passes null if none was fetched.
 */
package com.yy.mobile.pluginstartlive.startlivecore.livekit

import com.yy.mobile.livemedia.LiveMedia
import com.yy.mobile.pluginstartlive.media.liveparam.LiveParamManager

import io.reactivex.Completable

/**
 * 作用：用LiveParamManager保存的参数推流。
 */
class LiveKitPublishCoreImpl : ILiveKitPublishCore {

    override fun publish(): Completable = Completable.fromAction {
        LiveMedia.publish(LiveParamManager.transCodeMicParam)
    }
}
