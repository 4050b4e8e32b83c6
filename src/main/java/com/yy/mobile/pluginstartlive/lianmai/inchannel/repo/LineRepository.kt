/*
 * Declares link-up signalling as request and event pairs: each outgoing request returns a
 * Completable or Single, and the matching incoming events arrive on a separate Flowable that
 * callers must subscribe to.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.repo

import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineAccept
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineOver
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineType
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.AcceptResult
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.InvitationLetter
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor.InviteResult

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

interface LineRepository {

    /**
     * The invite goes to every seat in the list at once, and the answers arrive later through
     * receiveAccept.
     */
    fun sendInviteReq(invitee: List<LineSeatInfo>, type: LineType): Completable
    fun receiveAccept(): Flowable<InviteResult>

    fun sendCancelReq(invitee: List<LineSeatInfo>): Completable
    fun receiveCancellation(): Flowable<LineOver>

    /**
     * The Single yields the AcceptResult for this one reply.
     */
    fun sendAcceptReq(accept: Boolean, inviter: Long, type: LineAccept): Single<AcceptResult>
    fun receiveInvitation(): Flowable<InvitationLetter>

    fun sendHeartBeat(): Completable

}
