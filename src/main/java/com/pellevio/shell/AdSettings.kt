package com.pellevio.shell

import kotlin.ranges.coerceIn

/**
 * 总开关 + 频控参数。
 */
data class AdSettings(
    val enabled: Boolean = true,
    val preroll: Boolean = true,
    val pause: Boolean = true,
    val endroll: Boolean = true,
    val minIntervalMs: Long = 120_000,       // 主插片 最小间隔
    val pauseMinIntervalMs: Long = 60_000,   // 暂停插片 最小间隔（独立）
    val pauseDelayMs: Long = 2500,           // 暂停后延迟再弹
    val dailyCap: Int = 30,
) {
    /** 钳制到安全区间 */
    fun clamped() = copy(
        minIntervalMs = minIntervalMs.coerceIn(30_000, 1_800_000),
        pauseMinIntervalMs = pauseMinIntervalMs.coerceIn(20_000, 1_800_000),
        pauseDelayMs = pauseDelayMs.coerceIn(1500, 10_000),
        dailyCap = dailyCap.coerceIn(1, 100),
    )
}
