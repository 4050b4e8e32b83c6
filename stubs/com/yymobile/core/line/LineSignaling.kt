// Stand-in for the channel's line signalling service, in-process, for the users of this process:
// it keeps the invitations and lines that are out and pushes each message to the user it is for.
package com.yymobile.core.line

import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineOver
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.AcceptResult
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.AcceptResultCode
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.InvitationLetter
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor.InviteResult
import com.yy.mobile.util.log.MLog
import com.yymobile.core.channel.ChannelInfo

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.CopyOnWriteArrayList

object LineSignaling {

    private const val TAG = "LineSignaling"

    /** Who invited a seat, and in which channel. */
    private data class Link(val inviter: Long, val sid: Long, val ssid: Long)

    private val lock = Any()
    private val invited = HashMap<LineSeatInfo, Link>()
    private val lines = HashMap<LineSeatInfo, Link>()

    /** One entry for each subscription to a user's invitations. */
    private val listening = CopyOnWriteArrayList<Long>()
    private val pushes = PublishSubject.create<Pair<Long, Any>>().toSerialized()

    fun <T> receive(uid: Long, type: Class<T>): Flowable<T> =
        pushes.filter { it.first == uid }.map { it.second }.ofType(type)
            .toFlowable(BackpressureStrategy.BUFFER)

    fun receiveInvitation(uid: Long): Flowable<InvitationLetter> =
        receive(uid, InvitationLetter::class.java)
            .doOnSubscribe { listening.add(uid) }
            .doFinally { listening.remove(uid) }

    fun invite(sender: Long, channel: ChannelInfo?, seats: List<LineSeatInfo>): Completable =
        Completable.fromAction {
            checkNotNull(channel) { "$sender is in no channel" }
            seats.forEach { check(it.uid in listening) { "${it.uid} is not listening" } }
            synchronized(lock) {
                seats.forEach { invited[it] = Link(sender, channel.topSid, channel.subSid) }
            }
            val now = System.currentTimeMillis()
            seats.forEach { push(it.uid, InvitationLetter(channel.topSid, channel.subSid, sender, now)) }
        }

    fun answer(sender: Long, inviter: Long, accept: Boolean): Single<AcceptResult> =
        Single.fromCallable {
            val seat = synchronized(lock) {
                invited.entries.firstOrNull { it.key.uid == sender && it.value.inviter == inviter }
                    ?.also {
                        invited.remove(it.key)
                        if (accept) lines[it.key] = it.value
                    }
            }
            if (seat == null) {
                AcceptResult(false, AcceptResultCode.UnKnown, "no invitation from $inviter")
            } else {
                // An answer that went through carries code 0, the code of a refusal by the user.
                val reason = if (accept) "accepted" else "rejected"
                push(inviter, InviteResult(accept, AcceptResultCode.RejectByUser.code, reason))
                AcceptResult(accept, AcceptResultCode.RejectByUser, reason)
            }
        }

    fun cancel(sender: Long, seats: List<LineSeatInfo>): Completable = Completable.fromAction {
        seats.forEach { seat ->
            val link = synchronized(lock) { invited.remove(seat) ?: lines.remove(seat) }
                ?: return@forEach
            val over = LineOver(link.sid, link.ssid, seat)
            push(seat.uid, over)
            if (seat.uid == sender) push(link.inviter, over)
        }
    }

    fun heartBeat(sender: Long): Completable = Completable.fromAction {
        MLog.info(TAG, "heart beat from $sender")
    }

    private fun push(uid: Long, message: Any) {
        pushes.onNext(uid to message)
    }
}
