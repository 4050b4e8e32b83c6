package com.yy.mobile.pluginstartlive.startlivecore

import com.yy.mobile.pluginstartlive.startlivecore.livekit.ILiveKitPublishCore
import com.yy.mobile.pluginstartlive.startlivecore.livekit.LiveKitPublishCoreImpl

/**
 * 作用：插件的core注册表。
 */
private val cores: Map<Class<*>, Any> = mapOf(
    ILiveKitPublishCore::class.java to LiveKitPublishCoreImpl()
)

/**
 * 作用：取得注册的core，没有注册时为null。
 */
fun <T> getCore(cls: Class<T>): T? = cls.cast(cores[cls])
