package com.pellevio.shell

/**
 * 一条有序的广告链。
 *
 * - 按链中顺序取第一个 READY 的 provider。
 * - 可传入排除集，排除集里的 provider 视为不可用。
 * - **链为空** ⇒ 聚合状态为 [LoadState.FAILED]。
 */
class AdChain(val providers: List<AdProvider>) {

    val isEmpty: Boolean get() = providers.isEmpty()

    /** 给 IDLE 或 FAILED 的 provider 补一把预加载。 */
    fun preloadNotReady() {
        for (p in providers) {
            // READY and LOADING providers are left alone, so repeated calls never restart a load
            // already in flight.
            if (p.state == LoadState.IDLE || p.state == LoadState.FAILED) p.preload()
        }
    }

    /** 链中（且不在 [exclude] 里）按顺序第一个 READY 的 provider。 */
    fun firstReady(exclude: Set<AdProvider> = emptySet()): AdProvider? =
        providers.firstOrNull { it !in exclude && it.state == LoadState.READY }

    /** 聚合状态（排除 [exclude] 里的）：READY > LOADING > IDLE > FAILED（空链 = FAILED）。 */
    fun state(exclude: Set<AdProvider> = emptySet()): LoadState {
        // Excluded providers are dropped before the check, so excluding every provider gives
        // FAILED, just like an empty chain.
        val s = providers.filterNot { it in exclude }.map { it.state }
        return when {
            LoadState.READY in s -> LoadState.READY
            LoadState.LOADING in s -> LoadState.LOADING
            LoadState.IDLE in s -> LoadState.IDLE
            else -> LoadState.FAILED
        }
    }
}
