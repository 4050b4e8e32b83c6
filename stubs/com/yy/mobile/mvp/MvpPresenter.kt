// Stand-in for the host's MVP framework: a presenter holds its view between attach and detach.
package com.yy.mobile.mvp

open class MvpPresenter<V> {

    var view: V? = null
        private set

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    open fun onResume() {
    }

    open fun onDestroy() {
    }
}
