/*
 * Wraps the DCloud uni-ad interstitial SDK as an AdProvider that keeps at most one loaded ad and
 * reports its LoadState. The constructor initializes the SDK with the listed privacy switches off
 * and posts a first preload to the main looper. preload starts a load guarded by a 20s cooldown, a
 * 15s watchdog and a generation counter, and the load listener moves state to READY or FAILED.
 * show hands the ready ad to the SDK, and its close or error path goes through finishShow, which
 * drops that ad and schedules a reload 800ms later.
 */
package com.pellevio.shell

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.dcloud.ads.core.DCloudAdManager
import io.dcloud.ads.core.entry.DCloudAdSlot
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAd
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAdListener
import io.dcloud.ads.core.v2.interstitial.DCInterstitialAdLoadListener
import org.json.JSONArray

/**
 * DCloud uni-ad interstitial provider.
 */
class UniAdProvider(
    private val activity: Activity,
    appId: String,
    appKey: String,
    private val adpid: String,
    debug: Boolean,
) : AdProvider {

    override val name = "uniad-interstitial"
    @Volatile override var state: LoadState = LoadState.IDLE
        private set
    private val tag = "ShellAd"
    private val ui = Handler(Looper.getMainLooper())

    // 统计：成功=loaded，失败=load fail，分母=attempts
    private var attempts = 0
    private var loadedCount = 0
    private var failCount = 0

    private var ad: DCInterstitialAd? = null
    private var showCb: ShowCallback? = null
    private var loadWatchdog: Runnable? = null
    private var loadStartAt = 0L
    // 上次发起拉单的时间，用于 20s 冷却；0 表示不冷却
    private var lastLoadAt = 0L
    private val debugRetry = debug  // 调试通道：失败后 40s 重拉，最多 8 次尝试
    private var gen = 0          // invalidates callbacks of a load that a newer load replaced

    /**
     * Null detail logs as "-", and anything longer is cut to its first 500 characters.
     */
    private fun detailText(d: JSONArray?): String = d?.toString()?.take(500) ?: "-"

    private fun netType(): String {
        return try {
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork
            // A null capabilities object (no active network) yields "none"; any throwable in this
            // block yields "unknown", so logging lines never throw from here.
            val caps: NetworkCapabilities = cm.getNetworkCapabilities(net)
                ?: return "none"
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (_: Throwable) { "unknown" }
    }

    private fun summary() {
        Log.i(tag, "SDK summary: attempts=$attempts loaded=$loadedCount failed=$failCount net=${netType()} adpid=$adpid")
    }

    private fun scheduleRetry() {
        // attempts counts every load started, including the first, so once 8 loads have begun no
        // further debug retry is queued.
        if (!debugRetry || attempts >= 8) return
        ui.postDelayed({
            // Retries only if nothing has moved the state off FAILED in the 40s; clearing
            // lastLoadAt keeps the cooldown from swallowing this preload.
            if (state == LoadState.FAILED) {
                lastLoadAt = 0L
                preload()
            }
        }, 40_000)
    }

    init {
        val config = DCloudAdManager.InitConfig()
            .setAppId(appId)
            .setAdId(appKey) as DCloudAdManager.InitConfig
        config.setDebug(debug)
        DCloudAdManager.init(activity.applicationContext, config)
        // Deny location, recording, installed-app and running-app access.
        DCloudAdManager.setPrivacyConfig(object : DCloudAdManager.PrivacyConfig() {
            override fun isCanUseLocation(): Boolean = false
            override fun isCanUseRecordPermission(): Boolean = false
            override fun isCanGetInstallAppList(): Boolean = false
            override fun isCanGetRunningApps(): Boolean = false
        })
        Log.i(tag, "SDK init success (uni-ad ${DCloudAdManager.getVersion()}, appid=$appId, isInit=${DCloudAdManager.isInit()})")
        // Posted rather than called directly, so the first load runs on the main looper after
        // construction returns.
        ui.post { preload() }
    }

    override fun preload() {
        // IDLE and FAILED fall through; an in-flight load or an unshown ready ad blocks a new
        // request.
        if (state == LoadState.LOADING || state == LoadState.READY) return
        val now = System.currentTimeMillis()
        // Example: lastLoadAt=1000, now=15000 gives 15000-1000-20000 < 0, so the call returns; at
        // now=21000 the result is 0 and loading proceeds.
        if (lastLoadAt != 0L && now - lastLoadAt - 20_000L < 0L) {
            return
        }
        lastLoadAt = now
        state = LoadState.LOADING
        // Each load captures its own generation; any callback whose g no longer equals gen is
        // discarded.
        val g = ++gen
        val nextLoader = DCInterstitialAd(activity)
        ad = nextLoader
        // 看门狗：回调 15s 内未到则复位为 FAILED，避免一直停在 LOADING。
        loadWatchdog?.let { ui.removeCallbacks(it) }
        val wd = Runnable {
            // A timeout sets FAILED but schedules no retry; a success arriving later with the same
            // generation still flips state to READY.
            if (g == gen && state == LoadState.LOADING) {
                state = LoadState.FAILED
                Log.w(tag, "SDK interstitial load timeout (15s)")
            }
        }
        loadWatchdog = wd
        ui.postDelayed(wd, 15_000)

        attempts++
        loadStartAt = System.currentTimeMillis()
        Log.i(tag, "SDK interstitial load() adpid=$adpid attempt=$attempts net=${netType()}")
        nextLoader.load(DCloudAdSlot.Builder().adpid(adpid).build(), object : DCInterstitialAdLoadListener {
            override fun onInterstitialAdLoad() {
                // Results are re-posted to the main looper before state changes, and stale
                // generations return without touching state or counters.
                ui.post { if (g != gen) return@post
                    state = LoadState.READY; loadedCount++
                    Log.i(tag, "SDK interstitial loaded adpid=$adpid cost=${System.currentTimeMillis() - loadStartAt}ms net=${netType()}")
                    summary()
                }
            }
            override fun onError(code: Int, msg: String?, detail: JSONArray?) {
                ui.post { if (g != gen) return@post
                    state = LoadState.FAILED; failCount++
                    Log.w(tag, "SDK interstitial load fail: adpid=$adpid code=$code msg=$msg detail=${detailText(detail)} cost=${System.currentTimeMillis() - loadStartAt}ms net=${netType()}")
                    summary()
                    scheduleRetry()
                }
            }
        })
    }

    override fun show(cb: ShowCallback) {
        val adNow = ad
        // The SDK's isValid flag is checked as well, so an ad it no longer reports as valid fails
        // with "not ready" even when state is READY.
        if (state != LoadState.READY || adNow == null || !adNow.isValid) {
            cb.onFailed("not ready")
            return
        }
        showCb = cb
        // State drops to IDLE before showing, so a preload during display can start a new load
        // that replaces ad; finishShow's identity check keeps that newer load.
        state = LoadState.IDLE
        adNow.setInterstitialAdListener(object : DCInterstitialAdListener {
            override fun onShow() { ui.post { Log.i(tag, "SDK interstitial shown (uni-ad)"); showCb?.onShown() } }
            // Click, video-end and skip events only log and never reach the callback.
            override fun onClick() { Log.i(tag, "SDK interstitial clicked") }
            override fun onVideoPlayEnd() { Log.i(tag, "SDK interstitial video end") }
            override fun onSkip() { Log.i(tag, "SDK interstitial skip") }
            override fun onClose() { ui.post { Log.i(tag, "SDK interstitial closed"); finishShow(adNow) { it.onClosed() } } }
            override fun onShowError(code: Int, msg: String?) {
                ui.post { Log.w(tag, "SDK interstitial show error: code=$code msg=$msg"); finishShow(adNow) { it.onFailed("show error $code") } }
            }
        })
        adNow.show(activity)
    }

    private fun finishShow(shown: DCInterstitialAd, finish: (ShowCallback) -> Unit) {
        val callback = showCb
        showCb = null
        // The shown ad is dropped and the cooldown cleared so the reload 800ms later starts a
        // fresh load immediately; a load that has since replaced it is kept.
        if (ad === shown) {
            ad = null
            state = LoadState.IDLE
        }
        lastLoadAt = 0L
        // showCb is cleared first, so a second close or error for the same show calls finish with
        // no callback.
        callback?.let(finish)
        ui.postDelayed({ preload() }, 800)
    }
}
