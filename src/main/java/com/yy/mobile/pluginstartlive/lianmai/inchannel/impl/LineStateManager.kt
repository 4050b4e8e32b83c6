/*
 * Keeps one enum state, changes it under a lock and publishes each real change on a stream.
 * Callers read currentState at any time and call changeToState; the reason is used only in the
 * log. onStateChange is a PublishSubject view, so only current subscribers receive changes and
 * nothing is replayed.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.impl

import android.support.annotation.GuardedBy

import com.yy.mobile.util.log.MLog

import io.reactivex.subjects.PublishSubject

/**
 * 作用：连麦状态管理器。
 */
class LineStateManager<State : Enum<State>>(defaultValue: State) {
    companion object {
        /**日志标签。*/
        private const val TAG = "LineInviteState"
    }

    /**
     * 作用：当前状态。
     */
    @Volatile
    @GuardedBy("stateLock")
    var currentState = defaultValue
        private set

    /**
     * 作用：订阅状态改变的发射器。
     */
    private val stateNotify = PublishSubject.create<State>()

    /** 状态改变监听锁。*/
    private val stateLock = Any()

    /**
     * 作用：状态改变后的通知。值会回调至切换后的目标状态。
     */
    val onStateChange = stateNotify.hide()

    /**
     * 作用：切换到目标状态。（目标状态和当前状态相同时不发出事件）
     * @param targetState 目标状态。
     * @param reason 设置该状态的原因。
     */
    fun changeToState(targetState: State, reason: String) {
        // The unlocked check skips the lock when nothing changes. The locked recheck makes racing
        // callers emit once: with Idle current and two threads both asking for Connect, one sets
        // it and emits, and the other sees Connect and emits nothing.
        var stateChange = false
        if (targetState != currentState) {
            synchronized(stateLock) {
                if (targetState != currentState) {
                    MLog.info(TAG, "change state from $currentState to $targetState for $reason")
                    currentState = targetState
                    stateChange = true
                }
            }
        }
        if (stateChange) {
            // Emitted after the lock is released, so subscribers run without holding stateLock.
            stateNotify.onNext(targetState)
        }
    }
}
