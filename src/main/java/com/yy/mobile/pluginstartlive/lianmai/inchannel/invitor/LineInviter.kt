package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor

import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineCancel
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineOver
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineType

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable

/**
 *  连麦邀请者。
 */
interface LineInviter {

    /**
     * 当前的状态
     */
    val currentState: InviterState

    /**
     * 观察者
     */
    val onStateChange: Observable<InviterState>

    /**
     * 邀请连麦
     */
    fun invite(who: LineSeatInfo, type: LineType): Completable

    /**
     * 取消邀请
     */
    fun cancel(who: LineSeatInfo, reason: LineCancel): Completable

    /**
     * 取消邀请
     */
    fun cancel(who: List<LineSeatInfo>, reason: LineCancel): Completable

    /**
     * 取消所有邀请
     */
    fun cancelAll(reason: LineCancel): Completable

    /**
     * 等待被邀请者应允或者拒接
     */
    fun waitForResult(): Maybe<InviteResult>

    /**
     * 上麦者主动下麦。
     */
    fun waitForCancel(): Flowable<LineOver>
}
