package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee

import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineOver
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable

/**
 *  连麦被邀请者。
 */
interface LineInvitee {

    /**
     * 当前的状态
     */
    val currentState: InviteeState

    /**
     * 观察者
     */
    val onStateChange: Observable<InviteeState>

    /**
     * 开始等待被邀请
     */
    fun waitForInvite(): Observable<Invitation>

    /**
     * 结束连麦
     */
    fun cancel(seatInfo: LineSeatInfo): Completable

    /**
     * 结束连麦
     */
    fun cancelSelf(): Completable

    /**
     * 等待上麦者结束连麦
     */
    fun waitForCancel(): Flowable<LineOver>

}
