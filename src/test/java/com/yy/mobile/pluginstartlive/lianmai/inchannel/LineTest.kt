/*
 * Plays an anchor's LineInviterImpl against an audience member's LineInviteeImpl through the real
 * repositories, checking both state machines, what each side is told, heart beats and the preview.
 * Each user is logged in just before that user's view model is built, because the repository keeps
 * the uid it finds then. Pushes arrive through the main looper, so tests idle it before checking.
 * Heart beats run on a TestScheduler moved by hand and are counted from the log.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel

import android.app.Activity
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelStore
import android.os.Bundle
import android.os.Looper
import android.widget.TextView

import com.yy.mobile.bizmodel.login.LoginUtil
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineAccept
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineCancel
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineOver
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineReject
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineSeatInfo
import com.yy.mobile.pluginstartlive.lianmai.inchannel.establish.LineType
import com.yy.mobile.pluginstartlive.lianmai.inchannel.exception.LineIllegalStateException
import com.yy.mobile.pluginstartlive.lianmai.inchannel.impl.LineHeartBeater
import com.yy.mobile.pluginstartlive.lianmai.inchannel.impl.LineInviteeImpl
import com.yy.mobile.pluginstartlive.lianmai.inchannel.impl.LineInviterImpl
import com.yy.mobile.pluginstartlive.lianmai.inchannel.impl.LineViewModelFactory
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.AcceptResult
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.Invitation
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitee.InviteeState
import com.yy.mobile.pluginstartlive.lianmai.inchannel.invitor.InviterState
import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineChannelRepositoryImpl
import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineRepository
import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineRepositoryImpl
import com.yy.mobile.pluginstartlive.lianmai.inchannel.ui.LinePreviewForAudienceComponent
import com.yy.mobile.pluginstartlive.media.liveparam.LiveParamManager
import com.yymobile.core.channel.ChannelInfo
import com.yymobile.core.channel.CurrentChannel

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.reactivex.subjects.PublishSubject

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LineTest {

    private val anchor = 1L
    private val audience = 2L
    /**
     * The audience member on mic number 2; invite() always targets this seat.
     */
    private val seat = LineSeatInfo(audience, 2L)
    /**
     * Every store made by viewModel(), so tearDown can clear them all and end their subscriptions.
     */
    private val stores = mutableListOf<ViewModelStore>()
    private val invitations = mutableListOf<Invitation>()
    /**
     * Installed as the computation scheduler, so heart beat intervals move only when a test
     * advances it.
     */
    private val time = TestScheduler()
    private lateinit var inviter: LineInviterImpl
    private lateinit var invitee: LineInviteeImpl

    @Before
    fun setUp() {
        RxJavaPlugins.setComputationSchedulerHandler { time }
        ShadowLog.clear()
        CurrentChannel.info = ChannelInfo(10L, 11L)
        inviter = viewModel(anchor, LineInviterImpl::class.java)
        invitee = viewModel(audience, LineInviteeImpl::class.java)
        invitee.waitForInvite().subscribe { invitations += it }
    }

    @After
    fun tearDown() {
        stores.forEach { it.clear() }
        RxJavaPlugins.reset()
    }

    private fun <T : android.arch.lifecycle.ViewModel> viewModel(uid: Long, type: Class<T>): T {
        // Must come before the factory call, since the repositories built inside keep the uid
        // current at that moment.
        LoginUtil.login(uid)
        // A fresh store per call, so a second inviter for uid 3 is its own model, not the anchor's
        // returned again.
        return ViewModelProvider(ViewModelStore().also { stores += it }, LineViewModelFactory()).get(type)
    }

    /**
     * Runs main-looper tasks that are already due, delivering the pushes posted there; delayed
     * tasks need idleFor, and the TestScheduler is not moved.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * test() subscribes at once, so the invite is sent before idle() delivers what it pushed.
     */
    private fun invite(by: LineInviterImpl = inviter) =
        by.invite(seat, LineType.VideoAndAudio).test().also { idle() }

    /**
     * Brings both sides to Connect: invite, accept the newest invitation, then deliver the pushes.
     */
    private fun connect() {
        invite()
        invitations.last().accept(LineAccept.VideoAndAudio).test()
        idle()
    }

    private fun beats(uid: Long) =
        ShadowLog.getLogsForTag("LineSignaling").count { it.msg == "heart beat from $uid" }

    @Test
    fun inviteSendsTheInvitationAndRefusesWhileInvitingOrConnected() {
        invite().assertComplete()
        assertEquals(InviterState.Inviting, inviter.currentState)
        assertEquals(InviteeState.Invited, invitee.currentState)
        assertEquals(anchor, invitations.single().inviter.inviterUid)

        val again = invite().assertError(LineIllegalStateException::class.java)
        assertEquals("正在邀请中，请勿重复操作", (again.errors()[0] as LineIllegalStateException).tips)

        invitations.last().accept(LineAccept.VideoAndAudio).test()
        idle()
        invite().assertError(LineIllegalStateException::class.java)
        assertEquals(InviterState.Connect, inviter.currentState)
    }

    @Test
    fun aFailedInviteGoesBackToIdle() {
        // No view model exists for uid 9, so nobody listens and the send fails; the anchor must
        // fall back to Idle, able to invite again.
        inviter.invite(LineSeatInfo(9L, 2L), LineType.VideoAndAudio).test()
            .assertError(IllegalStateException::class.java)
        assertEquals(InviterState.Idle, inviter.currentState)
        invite().assertComplete()
    }

    @Test
    fun waitForResultTellsTheAnswer() {
        invite()
        val refused = inviter.waitForResult().test()
        invitations.last().reject(LineReject.ByUser).test().assertComplete()
        idle()
        // A refusal gives accept false and returns the anchor to Idle, which allows the second
        // invite.
        refused.assertValue { !it.accept }
        assertEquals(InviterState.Idle, inviter.currentState)

        invite()
        val result = inviter.waitForResult().test()
        invitations.last().accept(LineAccept.VideoAndAudio).test().assertValue { it.success }
        idle()
        result.assertValue { it.accept }
        assertEquals(InviterState.Connect, inviter.currentState)
        assertEquals(InviteeState.Connect, invitee.currentState)
        // Once connected nothing is pending, so waitForResult fails instead of waiting.
        inviter.waitForResult().test().assertError(LineIllegalStateException::class.java)
    }

    @Test
    fun cancelEndsTheInvitationAndATimeoutSendsNothing() {
        invite()
        val over = invitee.waitForCancel().test()
        // A timeout cancel resets only the anchor: the audience member stays Invited and gets no
        // LineOver.
        inviter.cancel(listOf(seat), LineCancel.InviteTimeout).test().assertComplete()
        idle()
        assertEquals(InviterState.Idle, inviter.currentState)
        assertEquals(InviteeState.Invited, invitee.currentState)

        // From Idle, cancelAll and a cancel for an unknown seat both complete and push nothing, so
        // over stays empty.
        inviter.cancelAll(LineCancel.ByUser).test().assertComplete()
        inviter.cancel(LineSeatInfo(9L, 2L), LineCancel.ByUser).test().assertComplete()
        idle()
        over.assertEmpty()

        // Ends the first invitation on the audience side before the anchor invites again.
        invitations.last().reject(LineReject.InvitationTimeout).test()
        invite()
        val result = inviter.waitForResult().test()
        // A cancel by the user ends waitForResult with no value and reaches the audience member as
        // a LineOver for channel 10/11 and the seat.
        inviter.cancel(seat, LineCancel.ByUser).test().assertComplete()
        idle()
        result.assertComplete().assertNoValues()
        over.assertValue(LineOver(10L, 11L, seat))
        assertEquals(InviterState.Idle, inviter.currentState)
        assertEquals(InviteeState.Idle, invitee.currentState)
    }

    @Test
    fun theAnchorIsToldWhenTheAudienceLeaves() {
        connect()
        val over = inviter.waitForCancel().test()
        val ended = invitee.waitForCancel().test()
        // When the audience member leaves a connected line, both sides get the same LineOver and
        // go back to Idle.
        invitee.cancelSelf().test().assertComplete()
        idle()
        over.assertValue(LineOver(10L, 11L, seat))
        ended.assertValue(LineOver(10L, 11L, seat))
        assertEquals(InviterState.Idle, inviter.currentState)
        assertEquals(InviteeState.Idle, invitee.currentState)
    }

    @Test
    fun invitationsComeOneAtATimeAndOnlyFromTheCurrentChannel() {
        val second = viewModel(3L, LineInviterImpl::class.java)
        invite()
        invite(second)
        // Only one invitation is handed out while the audience member is Invited; the second is
        // held, not dropped.
        assertEquals(1, invitations.size)

        invitations[0].reject(LineReject.ByUser).test().assertComplete()
        assertEquals(InviteeState.Idle, invitee.currentState)
        // The held invitation is due 500 ms after the refusal: at 499 ms nothing new arrives, and
        // one more millisecond brings uid 3's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(1, invitations.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(3L, invitations[1].inviter.inviterUid)

        invitations[1].reject(LineReject.InvitationTimeout).test().assertComplete()
        assertEquals(InviterState.Inviting, second.currentState)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        inviter.invite(seat, LineType.VideoAndAudio).test()
        // The channel switches to 10/12 before the anchor's invitation is delivered, so it is not
        // handed out and the audience member stays Idle.
        CurrentChannel.info = ChannelInfo(10L, 12L)
        idle()
        assertEquals(2, invitations.size)
        assertEquals(InviteeState.Idle, invitee.currentState)
    }

    @Test
    fun acceptConnectsAndARefusedAcceptMayBeTriedAgain() {
        connect()
        assertEquals(InviteeState.Connect, invitee.currentState)
        invitee.cancel(seat).test().assertComplete()
        idle()

        invite()
        val invitation = invitations.last()
        // The anchor withdraws first, so the accept that follows is answered with success false.
        inviter.cancel(seat, LineCancel.ByUser).test()
        invitation.accept(LineAccept.VideoAndAudio).test().assertValue { !it.success }
        assertEquals(InviteeState.Establishing, invitee.currentState)
        // After a failed accept the same invitation may be accepted again; it fails the same way.
        invitation.accept(LineAccept.VideoAndAudio).test().assertValue { !it.success }
        assertEquals(InviteeState.Establishing, invitee.currentState)
        // Reject leaves Establishing; after that, the same Invitation refuses both reject and
        // accept with LineIllegalStateException.
        invitation.reject(LineReject.ByUser).test().assertComplete()
        invitation.reject(LineReject.ByUser).test().assertError(LineIllegalStateException::class.java)
        invitation.accept(LineAccept.VideoAndAudio).test().assertError(LineIllegalStateException::class.java)
        invitee.cancel(seat).test().assertComplete()
    }

    @Test
    fun aFailedAcceptRequestMovesToEstablishing() {
        // User 4 is logged in so the hand-built invitee and its real repository act as uid 4.
        LoginUtil.login(4L)
        val real = LineRepositoryImpl()
        // Delegates all but sendAcceptReq to the real repository, so only the accept request
        // fails.
        val repo = object : LineRepository by real {
            override fun sendAcceptReq(accept: Boolean, inviter: Long, type: LineAccept) =
                Single.error<AcceptResult>(IllegalStateException("lost"))
        }
        val failing = LineInviteeImpl(repo, LineChannelRepositoryImpl()).apply { init() }
        val letters = failing.waitForInvite().test()
        inviter.invite(LineSeatInfo(4L, 3L), LineType.VideoAndAudio).test()
        idle()
        letters.values().single().accept(LineAccept.VideoAndAudio).test()
            .assertError { it is IllegalStateException && it.message == "lost" }
        assertEquals(InviteeState.Establishing, failing.currentState)
    }

    @Test
    fun heartBeatsGoWhileConnectedAndStopInIdle() {
        connect()
        // At one beat per five seconds, ten seconds give two beats for each side.
        time.advanceTimeBy(10, TimeUnit.SECONDS)
        assertEquals(2, beats(anchor))
        assertEquals(2, beats(audience))
        // Ending the line returns both sides to Idle, which stops their beating; ten more seconds
        // add none.
        invitee.cancelSelf().test()
        idle()
        time.advanceTimeBy(10, TimeUnit.SECONDS)
        assertEquals(2, beats(anchor))
        assertEquals(2, beats(audience))
    }

    @Test
    fun aFailedHeartBeatIsLoggedAndBeatingGoesOn() {
        LoginUtil.login(anchor)
        var failures = 0
        val real = LineRepositoryImpl()
        val repo = object : LineRepository by real {
            override fun sendHeartBeat() =
                if (failures++ == 0) Completable.error(IllegalStateException("lost")) else real.sendHeartBeat()
        }
        val states = PublishSubject.create<InviterState>()
        // Drives LineHeartBeater alone, fed by hand: Connect starts beating and Idle would stop
        // it.
        LineHeartBeater(repo, CompositeDisposable()).prepareHeartBeat(states, InviterState.Connect, InviterState.Idle)
        states.onNext(InviterState.Connect)
        time.advanceTimeBy(10, TimeUnit.SECONDS)
        // Inviting is neither start nor stop, so beating goes on: beats at 5 s (failed), 10 s and
        // 15 s leave one error log and two logged beats.
        states.onNext(InviterState.Inviting)
        time.advanceTimeBy(5, TimeUnit.SECONDS)
        assertEquals("lost", ShadowLog.getLogsForTag("LineHeartBeater").single().throwable.message)
        assertEquals(2, beats(anchor))
    }

    @Test
    fun clearingTheStoresDisposesTheSubscriptions() {
        connect()
        // Clearing runs onCleared on each model; afterwards no beats are logged and nobody listens
        // for the audience member's uid.
        stores.forEach { it.clear() }
        time.advanceTimeBy(10, TimeUnit.SECONDS)
        assertEquals(0, beats(anchor) + beats(audience))
        viewModel(3L, LineInviterImpl::class.java).invite(seat, LineType.VideoAndAudio).test()
            .assertError { it.message == "$audience is not listening" }
    }

    @Test
    fun thePreviewShowsItsMicNoAndPublishesOnResume() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val component = LinePreviewForAudienceComponent().apply {
            arguments = Bundle().apply { putLong(LinePreviewForAudienceComponent.KEY_MIC_NO, 2L) }
        }
        activity.fragmentManager.beginTransaction().add(android.R.id.content, component).commitNow()
        assertEquals("2", (component.view as TextView).text.toString())
        // The parameter must have been fetched by the time the fragment resumed, and the publish
        // must log exactly that value.
        val param = LiveParamManager.transCodeMicParam
        assertTrue(param != null)
        assertTrue(ShadowLog.getLogsForTag("LiveMedia").any { it.msg == "publish with param $param" })
    }
}
