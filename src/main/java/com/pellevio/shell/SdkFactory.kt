package com.pellevio.shell

import android.app.Activity

/**
 * 按启用的 [SdkKind] 构造并初始化第三方广告 SDK 适配器，返回可用实例列表。
 *
 * 初始化失败的 vendor 跳过不进列表，让其它 vendor 照常工作。
 */
object SdkFactory {

    /**
     * @param activity 宿主 Activity
     * @param ids 每个启用 kind 的凭据/代码位
     * @param debug 调试模式
     * @param onError 可选错误回调（vendor, cause）便于诊断
     */
    fun createAll(
        activity: Activity,
        kinds: List<SdkKind>,
        ids: (SdkKind) -> SdkIds,
        debug: Boolean,
        testMode: Boolean,
        onError: (SdkKind, Throwable) -> Unit = { _, _ -> },
    ): List<AdProvider> = kinds.mapNotNull { kind ->
        val i = ids(kind)
        // runCatching keeps one vendor's thrown init error from aborting the others; the failure
        // is reported through onError and the vendor is dropped.
        runCatching {
            when (kind) {
                SdkKind.UNIAD -> UniAdFactory.create(activity, i.appId, i.appKey, i.placementId, debug)
                SdkKind.TOPON -> ToponFactory.create(activity, i.appId, i.appKey, i.placementId, debug, testMode)
                // NONE yields null, which mapNotNull drops without reporting an error.
                SdkKind.NONE -> null
            }
        }.onFailure { onError(kind, it) }.getOrNull()
    }
}
