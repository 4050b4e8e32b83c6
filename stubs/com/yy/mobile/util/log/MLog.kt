// Stand-in for the host's log utility: every line is handed on to android.util.Log.
package com.yy.mobile.util.log

import android.util.Log

object MLog {

    @JvmStatic
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun error(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }
}
