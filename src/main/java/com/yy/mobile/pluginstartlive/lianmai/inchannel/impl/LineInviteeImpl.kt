/*
 * Tracks the invitee side of an in-channel link as a state machine held in state, which starts in
 * Idle. Invitations and cancellations from repo count only when their sid and ssid match the
 * current channel. Invitations are queued and offered one at a time through waitForInvite, and
 * each offer moves Idle to Invited. The offered LineInvitationImpl then accepts, which moves to
 * Connect (or to Establishing on failure), or rejects, which moves to Idle and offers the next
 * queued invitation after a delay. A received cancellation returns any non-Idle state to Idle,
 * init must be called to start the repo subscriptions, and onCleared disposes them.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.impl

import android.arch.lifecycle.ViewModel
import android.support.annotation.GuardedBy

import com.yy.mobile.bizmodel.login.LoginUtil
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineAccept
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineOver
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineReject
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo
import com.yy.mobile.pluginstartlive.lianmai.inchannel.exception.LineIllegalStateException
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.AcceptResult
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.Invitation
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.InvitationLetter
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.InviteeState
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.LineInvitee
import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineChannelRepository
import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineRepository
import com.yy.mobile.util.log.MLog

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class LineInviteeImpl(
    private val repo: LineRepository,
    private val channel: LineChannelRepository
) : ViewModel(), LineInvitee {
    companion object {
        private const val TAG = "LineInvitee"
        /**
         * Delay in milliseconds between a completed reject and the next attempt to offer a queued
         * invitation.
         */
        private const val INVITATION_INTERVAL = 500L
    }

    /**
     * Starts in Idle, and every transition below goes through changeToState with a text naming its
     * trigger.
     */
    internal val state = LineStateManager<InviteeState>(InviteeState.Idle)
    override val currentState: InviteeState
        get() = state.currentState
    override val onStateChange: Observable<InviteeState>
        get() = state.onStateChange
    /**
     * Holds the repo subscriptions made in init; the same container is handed to the heartbeater,
     * and onCleared disposes it.
     */
    private val taskContainer = CompositeDisposable()
    private val heartBeat: LineHeartBeater = LineHeartBeater(repo, taskContainer)

    /**
     * Nothing else subscribes to the repo streams, so no invitation or cancellation is seen until
     * this runs; the heartbeater receives the state stream together with the Connect and Idle
     * states.
     */
    fun init() {
        waitForInviteInner()
        waitForCancelInner()
        heartBeat.prepareHeartBeat(
            onStateChange,
            InviteeState.Connect,
            InviteeState.Idle
        )
    }

    /**
     * Guards the queue together with the Idle-to-Invited step in tryPullInvitationFromQueue.
     */
    private val invitationLock = Any()
    private val invitationNotify = PublishSubject.create<Invitation>()

    @GuardedBy("invitationLock")
    private val invitationQueue: Queue<InvitationLetter> = LinkedList()

    override fun waitForInvite(): Observable<Invitation> {
        // Each new subscription triggers one attempt to offer a queued invitation; the
        // PublishSubject itself replays nothing to later subscribers.
        return invitationNotify.doOnSubscribe { tryPullInvitationFromQueue() }
    }

    /**
     * Idle is checked once without the lock as a cheap exit and again inside it, so when callers
     * race only one can poll and switch to Invited, and the rest see Invited and leave the queue
     * alone. The emit comes after the inner block, but the call from waitForInviteInner still
     * holds the lock, which Java monitors allow because they are reentrant.
     */
    internal fun tryPullInvitationFromQueue() {
        var notifyInvitation: InvitationLetter? = null
        if (currentState == InviteeState.Idle) {
            synchronized(invitationLock) {
                if (currentState == InviteeState.Idle) {
                    notifyInvitation = invitationQueue.poll()
                    if (notifyInvitation != null) {
                        state.changeToState(InviteeState.Invited, "receive $notifyInvitation")
                    }
                }
            }
            notifyInvitation?.let {
                invitationNotify.onNext(LineInvitationImpl(it))
            }
        }
    }

    /**
     * Called after a successful accept, so invitations that waited behind the accepted one are
     * dropped rather than offered later.
     */
    internal fun cleanInvitationQueue() {
        synchronized(invitationLock) {
            invitationQueue.clear()
        }
    }

    /**
     * Example: A and B arrive while Idle; A is queued, polled and emitted with the state now
     * Invited, while B stays queued because its pull sees Invited. Rejecting A returns to Idle and
     * offers B after the delay, whereas accepting A successfully clears the queue, so B is never
     * offered.
     */
    private fun waitForInviteInner() {
        taskContainer.add(
            repo.receiveInvitation()
                .filter { isCurrentChannel(it.sid, it.ssid) }
                .subscribe { invitation ->
                    val s = currentState
                    // Invitations that arrive while Connect are logged and dropped; any other
                    // state queues them, and only Idle offers one at once.
                    if (s != InviteeState.Connect) {
                        MLog.info(TAG, "receive $invitation")
                        synchronized(invitationLock) {
                            invitationQueue.add(invitation)
                            tryPullInvitationFromQueue()
                        }
                    } else {
                        val error = LineIllegalStateException(
                            "暂时无法接受邀请",
                            "receive $invitation while current state is $s"
                        )
                        MLog.error(TAG, error)
                    }
                }
        )
    }

    /**
     * In Idle there is no link to cancel, so this completes at once without a request; any other
     * state sends a cancel request for that single seat.
     */
    override fun cancel(seatInfo: LineSeatInfo): Completable {
        return if (currentState != InviteeState.Idle) {
            repo.sendCancelReq(listOf(seatInfo))
        } else {
            Completable.complete()
        }
    }

    override fun cancelSelf(): Completable {
        // Cancels the logged-in user's own seat through cancel, so the same Idle check applies.
        return cancel(LineSeatInfo(LoginUtil.getUid(), 2L))
    }

    /**
     * A BehaviorSubject keeps the latest LineOver, so a later waitForCancel subscriber still
     * receives the most recent cancellation, and the BUFFER strategy keeps every item for slow
     * consumers.
     */
    private val waitingCancellation = BehaviorSubject.create<LineOver>()

    override fun waitForCancel(): Flowable<LineOver> {
        return waitingCancellation.toFlowable(BackpressureStrategy.BUFFER)
    }

    private fun waitForCancelInner() {
        taskContainer.add(
            repo.receiveCancellation()
                .filter { isCurrentChannel(it.sid, it.ssid) }
                .subscribe { over ->
                    val s = currentState
                    // A cancellation in Idle has nothing to end and is only logged; otherwise the
                    // state change is made before the LineOver is published.
                    if (s == InviteeState.Idle) {
                        val error = LineIllegalStateException(
                            "没有连麦，不应该收到取消连麦",
                            "receive $over while current state is $s"
                        )
                        MLog.error(TAG, error)
                    } else {
                        MLog.info(TAG, "receive cancellation $over")
                        state.changeToState(InviteeState.Idle, "receive cancellation $over")
                        waitingCancellation.onNext(over)
                    }
                }
        )
    }

    /**
     * With no current channel nothing matches and every event is dropped; otherwise both topSid
     * and subSid must equal the event's ids.
     */
    private fun isCurrentChannel(sid: Long, ssid: Long): Boolean {
        return channel.currentChannel()?.let { info ->
            sid == info.topSid && ssid == info.subSid
        } ?: false
    }

    /**
     * After disposal no invitation or cancellation from repo changes the state any more.
     */
    override fun onCleared() {
        super.onCleared()
        taskContainer.dispose()
    }

    /**
     * Wraps one InvitationLetter; answer is set while an accept or reject is pending, so a second
     * call on the same object fails instead of sending a duplicate request.
     */
    internal inner class LineInvitationImpl(
        override val inviter: InvitationLetter
    ) : Invitation {
        val answer = AtomicBoolean(false)

        override fun accept(type: LineAccept): Single<AcceptResult> {
            if (!answer.compareAndSet(false, true)) {
                val error = LineIllegalStateException(
                    "已接受或拒接邀请，无需重复操作",
                    "Can't accept $inviter while sending the previous request"
                )
                MLog.error(TAG, error)
                return Single.error(error)
            }
            val s = currentState
            // Establishing is allowed because a failed accept leaves the state there, which lets
            // the accept be retried.
            if (s != InviteeState.Invited && s != InviteeState.Establishing) {
                val error = LineIllegalStateException(
                    if (s == InviteeState.Idle) "不存在连麦邀请，无法接受邀请"
                    else "已在连麦中，无法接受邀请",
                    "Can't accept $inviter while current state is $s"
                )
                MLog.error(TAG, error)
                return Single.error(error)
            }
            // answer is cleared on dispose and on every outcome, so after a failure the same
            // invitation can be answered again.
            return repo.sendAcceptReq(true, inviter.inviterUid, type)
                .doOnDispose { answer.set(false) }
                .doOnEvent { success, error ->
                    answer.set(false)
                    // A failed request gives no result, only an error.
                    if (success?.success == true) {
                        state.changeToState(InviteeState.Connect, "accept $inviter success")
                        cleanInvitationQueue()
                    } else {
                        state.changeToState(
                            InviteeState.Establishing,
                            "accept $inviter fail because of ${success ?: error}"
                        )
                    }
                }
        }

        override fun reject(reason: LineReject): Completable {
            if (answer.compareAndSet(false, true)) {
                // A timeout sends no request and just completes; any other reason sends a negative
                // accept request whose result is reduced to completion or error.
                val howToReject = when (reason) {
                    LineReject.InvitationTimeout -> {
                        Completable.complete()
                    }
                    else ->
                        repo.sendAcceptReq(false, inviter.inviterUid, LineAccept.VideoAndAudio)
                            .toCompletable()
                }
                // Only an error clears answer; after a successful reject the flag stays set, so
                // this invitation refuses any further accept or reject.
                return howToReject.doOnError { answer.set(false) }
                    .doOnComplete {
                        state.changeToState(InviteeState.Idle, "reject $inviter because $reason")
                        // Wait a moment before offering the next queued invitation
                        AndroidSchedulers.mainThread().scheduleDirect(Runnable {
                            tryPullInvitationFromQueue()
                        }, INVITATION_INTERVAL, TimeUnit.MILLISECONDS)
                    }
            } else {
                val error = LineIllegalStateException(
                    "已接受或拒接邀请，无需重复操作",
                    "Can't reject $inviter while sending the previous request"
                )
                MLog.error(TAG, error)
                return Completable.error(error)
            }
        }
    }
}
