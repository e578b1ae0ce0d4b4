/*
 * Unit tests for AdPolicy backed by an in-memory store. Each test moves the stored timestamps and
 * day keys directly instead of waiting on the clock, so every rule can be crossed on demand.
 */
package com.pellevio.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdPolicyTest {
    private val store = MemoryAdStore()
    private fun policy(s: AdSettings = AdSettings()) = AdPolicy(s, store)

    @Test
    fun switchesAndAdFreeTimeBlock() {
        assertTrue(policy().allow(AdKind.PREROLL))
        assertFalse(policy(AdSettings(enabled = false)).allow(AdKind.PREROLL))
        assertFalse(policy(AdSettings(preroll = false)).allow(AdKind.PREROLL))
        assertFalse(policy(AdSettings(pause = false)).allow(AdKind.PAUSE))
        // Each kind has its own switch: turning pause off leaves endroll allowed.
        assertTrue(policy(AdSettings(pause = false)).allow(AdKind.ENDROLL))
        assertFalse(policy(AdSettings(endroll = false)).allow(AdKind.ENDROLL))
        store.adFreeUntil = System.currentTimeMillis() + 60_000
        assertFalse(policy().allow(AdKind.PREROLL))
    }

    @Test
    fun mainAndPauseKeepTheirOwnInterval() {
        val p = policy()
        p.record(AdKind.PREROLL)
        assertFalse(p.allow(AdKind.PREROLL))
        assertFalse(p.allow(AdKind.ENDROLL))
        assertTrue(p.allow(AdKind.PAUSE))
        // Moving the main timestamp back two minutes clears the default main interval for endroll
        // as well, since the main kinds share it.
        store.lastMainAt -= 120_000
        assertTrue(p.allow(AdKind.ENDROLL))
        p.record(AdKind.PAUSE)
        store.lastPauseAt -= 59_000
        // 59 s back is still blocked and 60 s back is allowed, so the default pause interval is
        // more than 59 s and at most 60 s.
        assertFalse(p.allow(AdKind.PAUSE))
        store.lastPauseAt -= 1_000
        assertTrue(p.allow(AdKind.PAUSE))
    }

    @Test
    fun dailyCapCountsTheDayAndANewDayStartsAtZero() {
        // A zero interval leaves only the cap, and two records of different kinds reach dailyCap
        // 2.
        val p = policy(AdSettings(minIntervalMs = 0, dailyCap = 2))
        p.record(AdKind.PREROLL)
        p.record(AdKind.ENDROLL)
        assertFalse(p.allow(AdKind.PREROLL))
        // A past day key makes allow skip the cap; the next record then restarts the count at 0
        // and brings it to 1.
        store.dayKey = "20000101"
        assertTrue(p.allow(AdKind.PREROLL))
        p.record(AdKind.PREROLL)
        assertEquals(1, store.dayCount)
    }
}
