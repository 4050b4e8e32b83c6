// The host's part, run under Robolectric: two users in one channel take a mic line, and the audience
// member's preview publishes. It asserts nothing; README.md gives the command that runs it.
package com.yy.mobile.pluginstartlive.lianmai.inchannel

import android.app.Activity
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelStore
import android.os.Bundle
import android.os.Looper
import android.widget.TextView

import com.yy.mobile.bizmodel.login.LoginUtil
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineAccept
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineReject
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineType
import com.yy.mobile.pluginstartlive.lianmai.inchannel.exception.LineIllegalStateException
import com.yy.mobile.pluginstartlive.lianmai.inchannel.impl.LineInviteeImpl
import com.yy.mobile.pluginstartlive.lianmai.inchannel.impl.LineInviterImpl
import com.yy.mobile.pluginstartlive.lianmai.inchannel.impl.LineViewModelFactory
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.Invitation
import com.yy.mobile.pluginstartlive.lianmai.inchannel.ui.LinePreviewForAudienceComponent
import com.yymobile.core.channel.ChannelInfo
import com.yymobile.core.channel.CurrentChannel

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LineExample {

    @Test
    fun run() {
        // Robolectric's log lines go to standard output, so they appear between the printed steps.
        ShadowLog.stream = System.out
        // Heart beats are timed on a clock that the example moves on, so the run stays short.
        val clock = TestScheduler()
        // Timers on the computation scheduler, such as the heart beat interval, now run on this
        // clock and fire only when advanceTimeBy moves it; it must be set before those timers are
        // created.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Set before any invite, because LineRepositoryImpl reads the current channel each time it
        // sends one.
        CurrentChannel.info = ChannelInfo(10L, 11L)

        val anchorStore = ViewModelStore()
        val audienceStore = ViewModelStore()
        // LineRepositoryImpl keeps the uid it finds when built, so each login must come just
        // before its view model is made; the anchor's model keeps uid 1 after the next login.
        LoginUtil.login(1L)
        val inviter = ViewModelProvider(anchorStore, LineViewModelFactory()).get(LineInviterImpl::class.java)
        LoginUtil.login(2L)
        val invitee = ViewModelProvider(audienceStore, LineViewModelFactory()).get(LineInviteeImpl::class.java)
        // Each step runs half a second of main-looper tasks. This delivers the pushes posted there
        // and covers the 500 ms that LineTest expects before a held invitation arrives.
        fun step(what: String) {
            mainLooper.idleFor(Duration.ofMillis(500))
            println(">>> $what: anchor ${inviter.currentState}, audience ${invitee.currentState}")
        }

        val invitations = mutableListOf<Invitation>()
        invitee.waitForInvite().subscribe { invitations += it }
        inviter.waitForCancel().subscribe { println(">>> the anchor is told the line is over: $it") }
        val seat = LineSeatInfo(2L, 2L)

        inviter.invite(seat, LineType.VideoAndAudio).subscribe()
        inviter.waitForResult().subscribe { println(">>> the anchor's answer: $it") }
        step("the anchor invites")
        invitations.last().reject(LineReject.ByUser).subscribe()
        step("the audience member refuses")
        // The refusal returned the anchor to Idle, so this invite goes through; the one after it,
        // made while still inviting, fails.
        inviter.invite(seat, LineType.VideoAndAudio).subscribe()
        step("the anchor invites again")
        // LineTest expects a LineIllegalStateException here; its tips field is the text meant for
        // the user.
        inviter.invite(seat, LineType.VideoAndAudio)
            .subscribe({}, { println(">>> inviting again: ${(it as LineIllegalStateException).tips}") })
        inviter.waitForResult().subscribe { println(">>> the anchor's answer: $it") }
        invitations.last().accept(LineAccept.VideoAndAudio).subscribe { r -> println(">>> accept: $r") }
        step("the audience member accepts")
        // At one beat per five seconds, this sends two beats from each side.
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        step("ten seconds on the line")

        // setup() takes the activity through create, start and resume, so commitNow below brings
        // the fragment to resumed.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val preview = LinePreviewForAudienceComponent().apply {
            arguments = Bundle().apply { putLong(LinePreviewForAudienceComponent.KEY_MIC_NO, seat.micNo) }
        }
        activity.fragmentManager.beginTransaction().add(android.R.id.content, preview).commitNow()
        step("the preview shows mic number ${(preview.view as TextView).text}")

        invitee.cancelSelf().subscribe()
        step("the audience member ends the line")
        // ViewModelStore.clear() runs each model's onCleared; LineTest expects this to stop heart
        // beats and invitation listening.
        anchorStore.clear()
        audienceStore.clear()
        RxJavaPlugins.reset()
        println(">>> both stores are cleared")
    }
}
