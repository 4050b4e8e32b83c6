/*
 * Sends a heart beat through the repository every five seconds while a watched state stream is in
 * its start state, and stops on its stop state. prepareHeartBeat puts one subscription into the
 * shared CompositeDisposable, so disposing that container ends the beating for good, whatever
 * state was last seen.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.impl

import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineRepository
import com.yy.mobile.util.log.MLog

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

/**
 * 作用：连麦心跳。进入开始状态后定时发送心跳，进入结束状态后停止。
 */
class LineHeartBeater(
    private val repo: LineRepository,
    private val taskContainer: CompositeDisposable
) {
    companion object {
        private const val TAG = "LineHeartBeater"

        /**
         * Seconds between two heart beats.
         */
        private const val HEART_BEAT_INTERVAL = 5L
    }

    /**
     * A failed beat is logged and the next one still goes. States other than start and stop leave
     * the beating as it is.
     */
    fun <State> prepareHeartBeat(stateChanges: Observable<State>, start: State, stop: State) {
        taskContainer.add(
            stateChanges
                .filter { it == start || it == stop }
                .switchMapCompletable { state ->
                    if (state == start) {
                        // switchMapCompletable drops the running interval on each start or stop,
                        // so a repeated start restarts the count. The first beat comes five
                        // seconds after start, not at once.
                        Observable.interval(HEART_BEAT_INTERVAL, TimeUnit.SECONDS)
                            .flatMapCompletable {
                                repo.sendHeartBeat()
                                    .doOnError { MLog.error(TAG, it) }
                                    .onErrorComplete()
                            }
                    } else {
                        Completable.complete()
                    }
                }
                .subscribe()
        )
    }
}
