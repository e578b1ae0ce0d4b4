/*
 * Builds the consent dialog text as one plain string from the vendor list, the privacy URL and a
 * fallback flag.
 */
package com.pellevio.shell

/**
 * 同意弹窗文案 — **纯函数**，无安卓依赖。
 *
 * 逐家列出第三方广告 SDK、说明将收集的信息类别、并说明「同意/不同意」两种选择的后果。
 */
object ConsentText {
    const val TITLE = "广告与隐私提示"

    /**
     * @param vendors  逐家第三方广告 SDK 的多行文本
     * @param privacyUrl 《隐私政策》文本页 URL
     * @param houseFallback true=不同意时只展示本应用自家广告卡片；false=不同意时不展示广告
     * @return 弹窗正文
     */
    fun body(vendors: String, privacyUrl: String, houseFallback: Boolean): String {
        // houseFallback decides what the user is told happens on refusal: only house ad cards, or
        // no ads at all.
        val noPathClause = if (houseFallback)
            "你可以选择不同意：此时不会初始化任何第三方广告 SDK，只显示本应用自家的广告卡片。"
        else
            "你可以选择不同意：此时不会初始化任何第三方广告 SDK，也不会展示广告。"
        // The order is fixed: vendors, collected data categories, purpose, refusal clause, then
        // the privacy URL last; vendors and the URL are appended verbatim.
        return buildString {
            append("为了免费提供影视服务，本应用会展示广告。广告由以下第三方广告 SDK 提供：\n")
            append(vendors)
            append("\n\n同意后，上述 SDK 可能收集并使用：\n")
            append("• 设备标识信息（Android ID / OAID、设备型号、系统版本、网络状态、运营商）\n")
            append("• 已安装应用信息（应用列表 / 包名）\n")
            append("• 粗略位置信息\n")
            append("用于广告投放、效果统计与反作弊。\n\n")
            append(noPathClause)
            append("\n\n完整说明见《隐私政策》：\n")
            append(privacyUrl)
        }
    }
}
