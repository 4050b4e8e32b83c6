/*
 * Builds the inviter or invitee view model for ViewModelProvider, each with new repositories, and
 * runs init() before returning it. The repository reads the logged-in uid when it is built, so
 * whoever is logged in at create time is the user that model acts for. Any other class throws.
 */
package com.yy.mobile.pluginstartlive.lianmai.inchannel.impl

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineChannelRepositoryImpl
import com.yy.mobile.pluginstartlive.lianmai.inchannel.repo.LineRepositoryImpl

/**
 * 作用：创建连麦的ViewModel，交出之前先调用init()。
 */
class LineViewModelFactory : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val model: ViewModel = when (modelClass) {
            LineInviterImpl::class.java ->
                LineInviterImpl(LineRepositoryImpl(), LineChannelRepositoryImpl()).apply { init() }
            LineInviteeImpl::class.java ->
                LineInviteeImpl(LineRepositoryImpl(), LineChannelRepositoryImpl()).apply { init() }
            else -> throw IllegalArgumentException("Unknown ViewModel class $modelClass")
        }
        @Suppress("UNCHECKED_CAST")
        return model as T
    }
}
