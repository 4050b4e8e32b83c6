/*
 * Keeps the last transcode parameter fetched for mic lines; it is null until
 * queryTransCodeMicParam first runs.
 */
package com.yy.mobile.pluginstartlive.media.liveparam

import com.yy.mobile.livemedia.LiveMedia

/**
 * 作用：开播参数。保存最近一次查询到的连麦转码参数，供推流使用。
 */
object LiveParamManager {

    private const val MIC_LINE = "mic-line"

    @Volatile
    var transCodeMicParam: String? = null
        private set

    fun queryTransCodeMicParam() {
        transCodeMicParam = LiveMedia.queryTransCodeParam(MIC_LINE)
    }
}
