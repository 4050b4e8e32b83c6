package com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee

import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineAccept
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineReject

import io.reactivex.Completable
import io.reactivex.Single

/**
 * 收到的一次连麦邀请。
 */
interface Invitation {

    /**
     * 邀请的信息
     */
    val inviter: InvitationLetter

    /**
     * 接受邀请
     */
    fun accept(type: LineAccept): Single<AcceptResult>

    /**
     * 拒接邀请
     */
    fun reject(reason: LineReject): Completable
}
