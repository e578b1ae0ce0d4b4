/*
 * Routes one ad request through an AdChain of upstream providers. request returns a Request handle
 * and either calls houseRelease at once for an empty chain or starts next(). next shows the first
 * READY provider that has not failed. If providers have failed and none is ready, it ends in
 * onFailedPass. Otherwise it polls every POLL_MS through the scheduler until a provider becomes
 * READY, the chain reports FAILED, or WAIT_MS has passed. Each Request keeps its own failed set
 * and wait counter, and cancel silences all of its later callbacks.
 */
package com.pellevio.shell

/**
 * 广告路由：按 [AdChain] 顺序展示第一个 READY 的上游广告。
 *
 * - 无上游 / 空链 ⇒ 直接 houseRelease。
 * - 展示失败 ⇒ 排除该家，换下一个 READY 的；都不行 ⇒ onFailedPass。
 * - 没有 READY ⇒ 补预加载，经 [Scheduler] 短暂等待（至多 [WAIT_MS]）；链失败或超时 ⇒ houseRelease。
 */
class AdRouter(
    upstream: List<AdProvider>?,
    private val scheduler: Scheduler,
    private val onLog: (String) -> Unit = {},
) {
    private val chain = AdChain(upstream.orEmpty())

    /** 一次请求的句柄；cancel 之后该请求的回调都不再触发。 */
    interface Handle {
        fun cancel()
    }

    fun request(
        onRevenue: () -> Unit,
        onDone: () -> Unit,
        houseRelease: () -> Unit,
        onActionClick: () -> Unit,
        onFailedPass: () -> Unit,
    ): Handle {
        val req = Request(onRevenue, onDone, houseRelease, onFailedPass)
        if (chain.isEmpty) {
            onLog("no upstream → house release")
            houseRelease()
        } else {
            req.next()
        }
        return req
    }

    private inner class Request(
        val onRevenue: () -> Unit,
        val onDone: () -> Unit,
        val houseRelease: () -> Unit,
        val onFailedPass: () -> Unit,
    ) : Handle {
        private val failed = HashSet<AdProvider>()
        private var cancelled = false
        private var wait: Cancelable? = null
        private var waitedMs = 0L

        fun next() {
            if (cancelled) return
            val p = chain.firstReady(failed)
            if (p != null) { show(p); return }
            if (failed.isNotEmpty()) {
                onLog("all ready providers failed → pass")
                onFailedPass(); return
            }
            // The first pass only starts preloads and always schedules a poll. Later passes give
            // up on a FAILED chain or a timeout: with 250 ms polls, the twelfth poll brings
            // waitedMs to 3000 and ends in houseRelease.
            if (waitedMs == 0L) {
                chain.preloadNotReady()
            } else if (chain.state() == LoadState.FAILED || waitedMs >= WAIT_MS) {
                onLog("none ready after ${waitedMs}ms → house release")
                houseRelease(); return
            }
            // wait is cleared inside the runnable before next(), so a later cancel never targets a
            // task that has already run.
            wait = scheduler.postDelayed(POLL_MS, Runnable { wait = null; waitedMs += POLL_MS; next() })
        }

        private fun show(p: AdProvider) {
            onLog("show ${p.name}")
            p.show(object : ShowCallback {
                override fun onShown() { if (!cancelled) onRevenue() }
                override fun onClosed() { if (!cancelled) onDone() }
                override fun onFailed(reason: String) {
                    if (cancelled) return
                    onLog("${p.name} failed: $reason")
                    // Recording the failure before next() stops firstReady from choosing this
                    // provider again. It also makes failed non-empty, so with no other READY
                    // provider the request passes instead of waiting.
                    failed += p
                    next()
                }
            })
        }

        override fun cancel() {
            // Checked by next() and by every ShowCallback method, so nothing fires after this
            // point even if a provider calls back late.
            cancelled = true
            wait?.cancel(); wait = null
        }
    }

    companion object {
        const val POLL_MS = 250L
        const val WAIT_MS = 3_000L
    }
}
