/*
 * Frequency rules for ads, read from AdSettings and the persisted AdStore. allow checks the rules
 * in this order and returns false at the first one that fails: the master switch and the per-kind
 * switch, then the ad-free deadline, then today's cap, then the minimum interval. record stamps
 * the last-shown time and bumps the per-day count. Preroll and endroll share lastMainAt, while
 * pause keeps its own clock.
 */
package com.pellevio.shell

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 频控判定：总开关 / 分位开关、去广告期、每日上限、最小间隔（主插片与暂停各自计时）。
 * 时间取墙钟（[AdStore] 存 epoch 毫秒）。
 */
class AdPolicy(var settings: AdSettings, private val store: AdStore) {

    /** 此刻能否展示 [kind]。 */
    fun allow(kind: AdKind): Boolean {
        val s = settings
        val on = when (kind) {
            AdKind.PREROLL -> s.preroll
            AdKind.PAUSE -> s.pause
            AdKind.ENDROLL -> s.endroll
        }
        if (!s.enabled || !on) return false
        val now = System.currentTimeMillis()
        if (now < store.adFreeUntil) return false
        // The cap only counts when the stored day is today; a stale dayKey means yesterday's total
        // never blocks.
        if (store.dayKey == dayKey(now) && store.dayCount >= s.dailyCap) return false
        return if (kind == AdKind.PAUSE) now - store.lastPauseAt >= s.pauseMinIntervalMs
        else now - store.lastMainAt >= s.minIntervalMs
    }

    /** 记一次展示：更新该位的时间，并计入当天条数（换日从 0 起）。 */
    fun record(kind: AdKind) {
        val now = System.currentTimeMillis()
        if (kind == AdKind.PAUSE) store.lastPauseAt = now else store.lastMainAt = now
        val day = dayKey(now)
        if (store.dayKey != day) { store.dayKey = day; store.dayCount = 0 }
        store.dayCount = store.dayCount + 1
    }

    /**
     * Days are split in the default time zone; Locale.ROOT keeps the key in ASCII digits such as
     * 20000101.
     */
    private fun dayKey(now: Long): String = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date(now))
}
