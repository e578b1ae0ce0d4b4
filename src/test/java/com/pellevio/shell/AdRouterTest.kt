/*
 * Tests AdRouter with a hand-stepped scheduler and fake providers whose outcomes the test triggers
 * directly. Every request logs its callbacks into one shared list, so each assertion shows the
 * order in which revenue, done, house and pass fired. A test can then step through waiting,
 * failover, timeout and cancellation without real time or any SDK.
 */
package com.pellevio.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdRouterTest {
    /** 手动推进的调度器：run() 执行一轮到期任务。 */
    private class ManualScheduler : Scheduler {
        val tasks = ArrayList<Runnable>()
        override fun postDelayed(ms: Long, r: Runnable): Cancelable {
            tasks += r
            // Cancel removes the runnable from the list, which is what the cancellation test
            // checks by seeing an empty list.
            return object : Cancelable { override fun cancel() { tasks.remove(r) } }
        }
        fun run() = ArrayList(tasks).forEach { tasks.remove(it); it.run() }
    }

    /**
     * show only keeps the callback, so nothing happens until the test calls it. preload counts the
     * call and moves the state to LOADING.
     */
    private class FakeProvider(override val name: String, override var state: LoadState) : AdProvider {
        var cb: ShowCallback? = null
        var preloads = 0
        override fun preload() { preloads++; state = LoadState.LOADING }
        override fun show(cb: ShowCallback) { this.cb = cb }
    }

    private val scheduler = ManualScheduler()
    private val log = ArrayList<String>()

    private fun request(vararg providers: AdProvider) = requestFrom(providers.toList())

    private fun requestFrom(upstream: List<AdProvider>?): AdRouter.Handle =
        AdRouter(upstream, scheduler).request(
            onRevenue = { log += "revenue" },
            onDone = { log += "done" },
            houseRelease = { log += "house" },
            onActionClick = { log += "click" },
            onFailedPass = { log += "pass" },
        )

    @Test
    fun noUpstreamOrAnEmptyChainReleasesAtOnce() {
        requestFrom(null)
        request()
        assertEquals(listOf("house", "house"), log)
    }

    @Test
    fun theFirstReadyIsShownAndAFailureMovesOnThenPasses() {
        val loading = FakeProvider("a", LoadState.LOADING)
        val b = FakeProvider("b", LoadState.READY)
        val c = FakeProvider("c", LoadState.READY)
        // a is LOADING and gets skipped, so b is shown first; b's failure moves on to c, whose
        // show and close log revenue and done.
        request(loading, b, c)
        b.cb!!.onFailed("x")
        c.cb!!.onShown()
        c.cb!!.onClosed()
        assertEquals(listOf("revenue", "done"), log)

        b.state = LoadState.READY; c.state = LoadState.READY
        request(b, c)
        b.cb!!.onFailed("x")
        c.cb!!.onFailed("y")
        assertEquals(listOf("revenue", "done", "pass"), log)
    }

    @Test
    fun noneReadyPreloadsThenWaitsUntilReadyFailedOrTimedOut() {
        val a = FakeProvider("a", LoadState.IDLE)
        request(a)
        assertEquals(1, a.preloads)
        // The first run still finds a LOADING, which adds 250 ms. After a turns READY, the second
        // run shows it.
        scheduler.run()
        a.state = LoadState.READY
        scheduler.run()
        assertTrue(a.cb != null)

        val f = FakeProvider("f", LoadState.FAILED)
        request(f)
        // The fake preload turns f into LOADING, so setting FAILED again makes the poll see a
        // failed chain and release the house ad.
        f.state = LoadState.FAILED
        scheduler.run()
        assertEquals(listOf("house"), log)

        request(FakeProvider("slow", LoadState.LOADING))
        // 3000/250 = 12 polls. Eleven bring waitedMs to 2750 and the request keeps waiting; the
        // twelfth reaches 3000 and releases.
        repeat((AdRouter.WAIT_MS / AdRouter.POLL_MS).toInt() - 1) { scheduler.run() }
        assertEquals(listOf("house"), log)
        scheduler.run()
        assertEquals(listOf("house", "house"), log)
    }

    @Test
    fun cancelStopsTheWaitAndEveryLaterCallback() {
        // Cancelling removes the pending poll from the scheduler.
        request(FakeProvider("slow", LoadState.LOADING)).cancel()
        assertTrue(scheduler.tasks.isEmpty())
        val a = FakeProvider("a", LoadState.READY)
        request(a).cancel()
        // Callbacks that arrive after cancel log nothing.
        a.cb!!.onShown(); a.cb!!.onClosed(); a.cb!!.onFailed("x")
        assertEquals(emptyList<String>(), log)
    }

    @Test
    fun theChainStateIsItsBestProviderAndAnEmptyChainFails() {
        val idle = FakeProvider("a", LoadState.IDLE)
        val loading = FakeProvider("b", LoadState.LOADING)
        val ready = FakeProvider("c", LoadState.READY)
        val chain = AdChain(listOf(idle, loading, ready))
        assertEquals(LoadState.READY, chain.state())
        assertEquals(LoadState.LOADING, chain.state(setOf(ready)))
        assertEquals(LoadState.IDLE, AdChain(listOf(idle)).state())
        assertEquals(LoadState.FAILED, AdChain(listOf(ready)).state(setOf(ready)))
        assertEquals(LoadState.FAILED, AdChain(emptyList()).state())
    }
}
