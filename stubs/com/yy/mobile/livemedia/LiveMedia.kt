// Stand-in for the live media SDK (camera, encoder, stream servers): it answers a transcode param
// and logs a publish with the param it was given.
package com.yy.mobile.livemedia

import com.yy.mobile.util.log.MLog

object LiveMedia {

    private const val TAG = "LiveMedia"

    fun queryTransCodeParam(scene: String): String = "transcode:$scene"

    fun publish(param: String?) {
        MLog.info(TAG, "publish with param $param")
    }
}
