package com.pellevio.shell

/** 一家上游广告来源（SDK 适配器）。 */
interface AdProvider {
    val name: String
    /**
     * The router reads this to pick the first READY provider.
     */
    val state: LoadState

    /** 开始拉取；已在 LOADING / READY 时不做事。 */
    fun preload()

    /** 展示已就绪的广告；未就绪时回调 onFailed。 */
    fun show(cb: ShowCallback)
}
