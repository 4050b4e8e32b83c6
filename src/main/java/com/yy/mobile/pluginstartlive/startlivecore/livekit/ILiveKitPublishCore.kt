/*
 * Contract for starting a stream publish, reported as a Completable.
 */
package com.yy.mobile.pluginstartlive.startlivecore.livekit

import io.reactivex.Completable

/**
 * 作用：推流。
 */
interface ILiveKitPublishCore {

    fun publish(): Completable
}
