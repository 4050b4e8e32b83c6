package com.yy.mobile.pluginstartlive.lianmai.inchannel.presenter

import com.yy.mobile.mvp.MvpPresenter
import com.yy.mobile.pluginstartlive.lianmai.inchannel.ui.LinePreviewForAudienceComponent
import com.yy.mobile.pluginstartlive.media.liveparam.LiveParamManager
import com.yy.mobile.pluginstartlive.startlivecore.getCore
import com.yy.mobile.pluginstartlive.startlivecore.livekit.ILiveKitPublishCore
import com.yy.mobile.util.log.MLog

import io.reactivex.disposables.CompositeDisposable

class LinePreviewForAudiencePresenter : MvpPresenter<LinePreviewForAudienceComponent>() {

    companion object {
        const val TAG = "LinePreviewForAudiencePresenter"
    }

    private val disposables = CompositeDisposable()

    override fun onResume() {
        super.onResume()
        view?.updateMicNo()
        LiveParamManager.queryTransCodeMicParam()

        // Each resume starts a new publish, and nothing is subscribed when the core is absent. The
        // error callback logs a failure and keeps it from RxJava's global error handler.
        getCore(ILiveKitPublishCore::class.java)?.publish()?.subscribe({
        }, {
            MLog.error(TAG, it)
        })?.let {
            disposables.add(it)
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
