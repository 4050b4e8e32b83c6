/*
 * Drives the inviting side of an in-channel link by moving between the Idle, Inviting and Connect
 * states held in a LineStateManager. It moves on the caller's invite and cancel calls and on
 * replies and cancellations that arrive from the repository. init subscribes to those repository
 * streams and starts the heartbeat, and all of it is disposed together in onCleared. A reply is
 * parked in inviteResult and also pushed to a pending waitForResult emitter, so a later
 * waitForResult can still pick it up. seatRecord tracks who is being invited, so cancelAll can
 * address them.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.impl

import android.arch.lifecycle.ViewModel

import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineCancel
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineOver
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineType
import com.yy.mobile.pluginstartlive.lianmai.inchannel.exception.LineIllegalStateException
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor.InviteResult
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor.InviterState
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor.LineInviter
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor.LineSeatInfoRecord
import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineChannelRepository
import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineRepository
import com.yy.mobile.util.log.MLog

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.atomic.AtomicReference

/**
 * 作用：邀请者能力实现类。提供邀请动作。
 */
class LineInviterImpl(repo: LineRepository, channel: LineChannelRepository) :
    ViewModel(), LineInviter {
    companion object {
        private const val TAG = "LineInviter"

    }

    /**
     * 作用：邀请者状态。
     */
    private val state = LineStateManager(InviterState.Idle)

    /**
     * Read straight from the state manager, so reply and cancellation handlers and callers all see
     * the same state.
     */
    override val currentState get() = state.currentState

    override val onStateChange get() = state.onStateChange

    /**
     * 作用：用于收容本类中的订阅操作，级联取消
     */
    private val taskContainer = CompositeDisposable()

    /**
     * 作用：心跳机制。
     */
    private val heartBeat = LineHeartBeater(repo, taskContainer)

    /**
     * Until this runs, accept replies and cancellations from repo are not observed. The heartbeat
     * is handed the state stream together with Connect and Idle, and it shares taskContainer so it
     * is disposed with the rest.
     */
    fun init() {
        waitForInviteResultInner()
        waitForCancelInner()
        heartBeat.prepareHeartBeat(onStateChange, InviterState.Connect, InviterState.Idle)
    }

    /**
     * 作用：当前邀请中的人。
     */
    private val seatRecord = LineSeatInfoRecord()

    /** 原子引用。*/
    private var inviteResult = AtomicReference<InviteResult?>()

    /**
     * 作用：等待邀请结果的回调。
     */
    @Volatile
    private var waitingInviteResultCallback: MaybeEmitter<InviteResult>? = null


    /**
     * 作用：等待取消连麦的观察者。
     */
    private val waitingCancellation = BehaviorSubject.create<LineOver>()

    private val repo = repo

    private val channel = channel

    /**
     * Only Idle may start an invitation. The returned Completable sends nothing until it is
     * subscribed.
     */
    override fun invite(who: LineSeatInfo, type: LineType): Completable = when (val currentState = currentState) {
        InviterState.Idle -> {
            MLog.info(TAG, "invite $who for $type")
            // The seat is recorded when invite is called, before the request is subscribed, so
            // cancelAll can include it. It is removed again if the request fails. A reply to an
            // earlier invitation is dropped, so waitForResult only hands out this one's.
            seatRecord.add(who)
            inviteResult.set(null)
            repo
                .sendInviteReq(listOf(who), type)
                .doOnEvent { error ->
                    if (error == null) {
                        // The state becomes Inviting only after the request succeeds, and
                        // waitForInviteResultInner accepts replies only in that state.
                        state.changeToState(InviterState.Inviting, "send invite request")
                    } else {
                        seatRecord.remove(who)
                        state.changeToState(InviterState.Idle, "error happen: $error")
                    }
                }
        }
        else -> {
            // Inviting gets an "already inviting, don't repeat" message; Connect and any other
            // non-Idle state get a "linked, can't invite" message.
            val error = LineIllegalStateException(
                when (currentState) {
                    InviterState.Inviting -> {
                        "正在邀请中，请勿重复操作"
                    }
                    else -> {
                        "正在连麦中，无法邀请"
                    }
                },
                "Can't invite $who while current state is $currentState"
            )
            MLog.error(TAG, error)
            // The error is returned rather than thrown, so the caller sees it only on subscribe.
            Completable.error(error)
        }
    }

    override fun cancel(who: LineSeatInfo, reason: LineCancel): Completable {
        return cancel(listOf(who), reason)
    }

    override fun cancelAll(reason: LineCancel): Completable {
        // Cancels everyone currently recorded; the list is a snapshot, and the seats are removed
        // only once the cancel completes.
        return cancel(seatRecord.toList(), reason)
    }

    /**
     * An empty list completes at once with no local reset. In Idle, and for InviteTimeout, the
     * Completable completes without a request; any other reason sends a cancel request. For
     * example, cancel(seat, InviteTimeout) while Inviting sends nothing, yet on subscribe it still
     * removes the seat, clears any parked reply, ends a pending wait empty and returns to Idle.
     */
    override fun cancel(who: List<LineSeatInfo>, reason: LineCancel): Completable {
        MLog.info(TAG, "cancel $who for $reason while current state is $currentState")
        val nothingToDo = Completable.complete()
        if (who.isEmpty()) return nothingToDo

        return when (currentState) {
            InviterState.Idle -> {
                nothingToDo
            }
            else -> {
                when (reason) {
                    LineCancel.InviteTimeout -> {
                        nothingToDo
                    }
                    else -> {
                        repo.sendCancelReq(who)
                    }
                }
            }
        }.doOnComplete {
            seatRecord.remove(who)
            inviteResult.set(null)
            // Ends a pending waitForResult empty so its subscriber does not wait forever for a
            // reply that was cancelled.
            waitingInviteResultCallback?.onComplete()
            waitingInviteResultCallback = null
            state.changeToState(InviterState.Idle, "cancel $who for $reason")

        }
    }

    /**
     * In Connect this fails. In Inviting it hands out a reply that already arrived, or else waits
     * for one. In any other state it drops a stale reply and waits.
     */
    override fun waitForResult(): Maybe<InviteResult> = when (val state = currentState) {
        InviterState.Connect -> {
            val error = LineIllegalStateException(
                "当前正在连麦，无法被邀请。",
                "Can't wait for result while current state is $state"
            )
            MLog.error(TAG, error)
            Maybe.error(error)
        }
        InviterState.Inviting -> {
            // getAndSet empties the slot, so two calls in a row cannot both receive the same
            // reply.
            val result = inviteResult.getAndSet(null)
            if (result == null) {
                waitForInviteResultDefered()
            } else {
                MLog.info(TAG, "wait for result and result = $result")
                Maybe.just(result)
            }
        }
        else -> {
            inviteResult.set(null)
            waitForInviteResultDefered()
        }
    }

    /**
     * Stores the emitter for the reply handler or cancel to finish. Disposing the subscription
     * before a reply arrives drops the emitter and returns the inviter to Idle.
     */
    private fun waitForInviteResultDefered() = Maybe.create<InviteResult> {
        waitingInviteResultCallback = it
    }.doOnDispose {
        waitingInviteResultCallback = null
        state.changeToState(InviterState.Idle, "cancel waiting for accept result")
    }

    private fun waitForInviteResultInner() {
        taskContainer.add(
            repo
                .receiveAccept()
                .subscribe { result ->
                    when (val currentState = currentState) {
                        InviterState.Inviting -> {
                            // Stores this reply and logs a duplicate if one was already parked.
                            // compareAndSet retries if another thread changed the slot between get
                            // and set.
                            do {
                                val oldResult = inviteResult.get()
                                if (oldResult != null) {
                                    val error = LineIllegalStateException(
                                        "收到多次连麦答复",
                                        "receive duplicate $result and the exist one is $oldResult"
                                    )
                                    MLog.error(TAG, error)
                                }
                            } while (!inviteResult.compareAndSet(oldResult, result))
                            MLog.info(TAG, "receive invite result = $result")

                            // An acceptance moves to Connect. A rejection clears every recorded
                            // seat and returns to Idle.
                            if (result.accept) {
                                state.changeToState(
                                    InviterState.Connect,
                                    "invitee accept the invitation: $result"
                                )
                            } else {
                                seatRecord.clear()
                                state.changeToState(
                                    InviterState.Idle,
                                    "invitee reject the invitation: $result"
                                )
                            }
                            // The state has already changed, so a waiter reading currentState in
                            // onSuccess sees Connect or Idle.
                            waitingInviteResultCallback?.onSuccess(result)
                        }
                        else -> {
                            // A reply outside Inviting is only logged; inviteResult and the state
                            // stay as they are.
                            val error = LineIllegalStateException(
                                when (currentState) {
                                    InviterState.Idle -> {
                                        "没有发出连麦邀请，不应该收到连麦答复"
                                    }
                                    else -> {
                                        "正在连麦，不应该收到连麦答复"
                                    }
                                },
                                "receive $result while current state is ${currentState}"
                            )
                            MLog.error(TAG, error)
                        }
                    }
                })
    }

    override fun waitForCancel(): Flowable<LineOver> {
        // BUFFER keeps every cancellation for a slow subscriber instead of dropping any.
        return waitingCancellation.toFlowable(BackpressureStrategy.BUFFER)
    }

    /**
     * Only cancellations for the channel the user is in now are handled; any others are filtered
     * out first.
     */
    private fun waitForCancelInner() {
        taskContainer.add(
            repo
                .receiveCancellation()
                .filter { isCurrentChannel(it.sid, it.ssid) }
                .subscribe { over ->
                    val currentState = currentState
                    // Outside Idle, the seat is removed and the state is set to Idle before
                    // waitForCancel subscribers are told, so they observe the link already ended.
                    if (currentState == InviterState.Idle) {
                        val error = LineIllegalStateException(
                            "没有连麦，不应该收到取消连麦",
                            "receive $over while current state is $currentState"
                        )
                        MLog.error(TAG, error)
                    } else {
                        MLog.info(TAG, "receive cancellation $over")
                        seatRecord.remove(over.seatInfo)
                        state.changeToState(InviterState.Idle, "receive cancellation $over")
                        waitingCancellation.onNext(over)
                    }
                }
        )
    }


    /**
     * 作用：检查是否是当前所在的频道。
     * @param sid 顶级频道ID。
     * @param ssid 子频道ID。
     * @return true表示是当前所在的频道，false则不是。
     */
    private fun isCurrentChannel(sid: Long, ssid: Long): Boolean {
        // If there is no current channel, the safe call yields null, null == true is false, and
        // every cancellation is filtered out.
        return channel.currentChannel()?.let { it.topSid == sid && it.subSid == ssid } == true
    }

    override fun onCleared() {
        super.onCleared()
        // This stops the reply, cancellation and heartbeat subscriptions. Afterwards the
        // CompositeDisposable disposes anything added to it straight away.
        taskContainer.dispose()
    }

}
