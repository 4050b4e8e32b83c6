/*
 * Shows a mic number from its arguments in a plain TextView and hands resume and destroy on to its
 * presenter. The presenter is attached and micNoView set when the view is made, and both are
 * undone before the view goes, so updateMicNo does nothing without a view.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.ui

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.yy.mobile.pluginstartlive.lianmai.inchannel.presenter.LinePreviewForAudiencePresenter

/**
 * 作用：观众连麦预览。显示参数里给出的麦序。
 */
class LinePreviewForAudienceComponent : Fragment() {

    companion object {
        /** 参数里的麦序（Long）。*/
        const val KEY_MIC_NO = "micNo"
    }

    private val presenter = LinePreviewForAudiencePresenter()

    private var micNoView: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        presenter.attachView(this)
        return TextView(activity).also { micNoView = it }
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onDestroyView() {
        presenter.detachView()
        micNoView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    fun updateMicNo() {
        // With no arguments the text is cleared; with arguments lacking the key, Bundle gives 0,
        // which is shown as "0".
        micNoView?.text = arguments?.getLong(KEY_MIC_NO)?.toString()
    }
}
