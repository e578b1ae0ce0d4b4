/*
 * Holds one ad's text, link and two ARGB colors.
 */
package com.pellevio.shell

import java.net.URI

/** 一条广告。 */
data class Ad(
    val id: String,
    val title: String,
    val body: String,
    val cta: String,      // 按钮文字
    val url: String,
    val c1: Int,          // 颜色（ARGB）
    val c2: Int,          // 颜色（ARGB）
) {
    /**
     * Empty when the URL fails to parse or has no host.
     */
    val host: String get() = try { URI(url).host ?: "" } catch (_: Throwable) { "" }
}
