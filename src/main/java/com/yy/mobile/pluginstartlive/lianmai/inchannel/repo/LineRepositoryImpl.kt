/*
 * Maps each LineRepository call onto LineSignaling as the user whose uid was read when this object
 * was built. Each send passes that uid. The three receive streams are filtered to it and moved to
 * the Android main thread, so their subscribers run only when the main looper runs. sendInviteReq
 * reads the current channel when it is called, not when its Completable is subscribed; no other
 * call passes a channel.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.repo

import com.yy.mobile.bizmodel.login.LoginUtil
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineAccept
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineOver
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineType
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.AcceptResult
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.InvitationLetter
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor.InviteResult
import com.yymobile.core.line.LineSignaling

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * 作用：连麦信令。代表创建时登录的用户，在当前频道里收发；推送在主线程交出。
 */
class LineRepositoryImpl : LineRepository {

    /**
     * Read once here, so logging in another user later does not change who this repository speaks
     * for.
     */
    private val uid = LoginUtil.getUid()

    private val channel = LineChannelRepositoryImpl()

    override fun sendInviteReq(invitee: List<LineSeatInfo>, type: LineType): Completable =
        LineSignaling.invite(uid, channel.currentChannel(), invitee)

    override fun receiveAccept(): Flowable<InviteResult> =
        LineSignaling.receive(uid, InviteResult::class.java).onMainThread()

    override fun sendCancelReq(invitee: List<LineSeatInfo>): Completable =
        LineSignaling.cancel(uid, invitee)

    override fun receiveCancellation(): Flowable<LineOver> =
        LineSignaling.receive(uid, LineOver::class.java).onMainThread()

    override fun sendAcceptReq(accept: Boolean, inviter: Long, type: LineAccept): Single<AcceptResult> =
        LineSignaling.answer(uid, inviter, accept)

    override fun receiveInvitation(): Flowable<InvitationLetter> =
        LineSignaling.receiveInvitation(uid).onMainThread()

    override fun sendHeartBeat(): Completable = LineSignaling.heartBeat(uid)

    /**
     * Posts each item to the main looper; under Robolectric nothing arrives until the looper is
     * idled.
     */
    private fun <T> Flowable<T>.onMainThread() = observeOn(AndroidSchedulers.mainThread())
}
