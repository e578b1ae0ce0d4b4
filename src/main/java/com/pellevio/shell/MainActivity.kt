/*
 * Hosts the site's mobile pages in a full-window WebView and injects a skin script into them. It
 * also places ads around the video events that the page reports through the ShellBridge interface.
 * Bridge calls, network results and timers are all posted to the main-thread handler `ui`, so the
 * ad state fields are only read and written on the main thread. The page is told through
 * `__shell.arm` whether a preroll is allowed, and through `__shell.hold` and `__shell.release`
 * when native ads take over. Full-screen ads go through an AdRouter that initSdk rebuilds once
 * consent is given; when there are no providers, the page is released at once.
 */
package com.pellevio.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

/**
 * App 入口：在 WebView 中加载 dongpian.ai 移动端页面，注入皮肤样式与脚本，
 * 处理全屏，并编排广告。
 */
class MainActivity : Activity() {

    /**
     * The only WebView; onDestroy detaches it from its parent before destroying it.
     */
    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    /**
     * Full-page retry mask, shown only when the main frame fails to load; a tap hides it and
     * reloads.
     */
    private lateinit var errorView: View
    private lateinit var overlay: AdOverlay
    private lateinit var policy: AdPolicy

    /**
     * Main-thread handler that runs bridge events, network results, armTick and the pause-ad
     * timer; onDestroy clears all of its callbacks.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Rotation list for pause ads; it is replaced only when the remote config parses successfully.
     */
    private var ads: List<Ad> = AdConfigParser.BUILTIN
    /**
     * Counter that only grows; nextAd takes it modulo the list size.
     */
    private var adIdx = 0

    // 全屏：网页自定义视图 → 系统全屏 + 横屏
    private var customView: View? = null
    /**
     * Callback used to tell the WebView that the custom view is gone; it is cleared together with
     * customView.
     */
    private var customCb: WebChromeClient.CustomViewCallback? = null
    /**
     * True while landscape is requested, either by a custom view or by the page's "fs" event;
     * onBackPressed checks it.
     */
    private var webFs = false
    /**
     * Last value sent through arm; it is null until the first sync, so the first non-forced sync
     * always sends.
     */
    private var lastArm: Boolean? = null

    // 广告路由：默认无上游；同意后在 initSdk 中按 providers 重建 router。
    private var router: AdRouter = AdRouter(null, HandlerScheduler(ui))
    /**
     * Stays empty until initSdk succeeds; while it is empty, showFullAd releases the page at once.
     */
    private var providers: List<AdProvider> = emptyList()

    private lateinit var consent: ConsentState
    /**
     * Handle of the router request in flight; it is cancelled before a new request and on back
     * press.
     */
    private var pendingAd: AdRouter.Handle? = null

    // 暂停可点广告：追踪原生视频状态 + 上次画面矩形
    private var videoPaused = false
    /**
     * The video's x, y, width and height from the last pause event; index 2 (the width) must be at
     * least 240 for a pause ad.
     */
    private var lastRect = floatArrayOf(0f, 0f, 0f, 0f)
    /**
     * The single pending pause check; cancelPause removes it from `ui`.
     */
    private var pauseTask: Runnable? = null
    /**
     * Set by showFullAd and by onActionClick; only release clears it.
     */
    private var holding = false   // 页面当前是否被原生广告接管

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        root = FrameLayout(this)
        setContentView(root)

        web = WebView(this).apply {
            setBackgroundColor(resources.getColor(R.color.brand_bg, theme))
        }
        root.addView(web, FrameLayout.LayoutParams(-1, -1))

        errorView = TextView(this).apply {
            text = "网络连接失败\n\n点击重试"
            gravity = android.view.Gravity.CENTER
            textSize = 16f
            setTextColor(0xFFDDDDDD.toInt())
            setBackgroundColor(resources.getColor(R.color.brand_bg, theme))
            visibility = View.GONE
            setOnClickListener { visibility = View.GONE; web.reload() }
        }
        root.addView(errorView, FrameLayout.LayoutParams(-1, -1))

        // Taps on ads shown by the overlay open through openAd.
        overlay = AdOverlay(this, root) { ad -> openAd(ad) }

        policy = AdPolicy(
            settings = AdSettings(enabled = true, minIntervalMs = 120_000L, dailyCap = BuildConfig.AD_DAILY_CAP).clamped(),
            store = PrefsAdStore(getSharedPreferences("ads", MODE_PRIVATE))
        )
        // Both fetches post their results to `ui`, so those results run after onCreate returns and
        // `web` is initialized.
        loadRemoteAds()
        checkUpdate()
        // This may show the consent dialog during onCreate.
        setupSdk()

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Lets page video start without a user tap.
        s.mediaPlaybackRequiresUserGesture = false
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.allowFileAccess = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Appends a marker token to the default user agent.
        s.userAgentString = "${s.userAgentString} DongPianApp/1.0"

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }

        web.overScrollMode = View.OVER_SCROLL_NEVER

        // Only the @JavascriptInterface method of Bridge is reachable from the page, as
        // `window.ShellBridge.event`.
        web.addJavascriptInterface(Bridge(), "ShellBridge")

        // 支持 DOCUMENT_START 时在文档开始前注入；否则在 onPageStarted 兜底注入。
        val pageScript = buildScript()
        val docStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (docStart) {
            // Document-start injection is limited to https origins of the site's domain and its
            // subdomains.
            WebViewCompat.addDocumentStartJavaScript(web, pageScript,
                setOf("https://dongpian.ai", "https://*.dongpian.ai"))
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean =
                handleUrl(r.url)

            override fun onPageStarted(v: WebView, url: String?, f: Bitmap?) {
                // Fallback path: without document-start support, the script first runs here.
                if (!docStart) v.evaluateJavascript(pageScript, null)
            }

            override fun onPageFinished(v: WebView, url: String?) {
                // The script is evaluated again on finish, so a page can receive it more than once
                // per load. The forced syncArm that follows sends the current arm state to the new
                // page.
                v.evaluateJavascript(pageScript, null)
                syncArm(true)
            }

            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // 只有主文档加载失败才显示全页错误遮罩，子资源失败不处理。
                if (r.isForMainFrame) errorView.visibility = View.VISIBLE
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, cb: CustomViewCallback) =
                enterFullscreen(view, cb)

            override fun onHideCustomView() = exitFullscreen()

            override fun onPermissionRequest(r: PermissionRequest) = r.deny()   // 拒绝所有网页权限请求
        }

        // 下载链接交给系统处理
        web.setDownloadListener { url, _, _, _, _ ->
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }

        // On recreation, the saved WebView state and history are restored instead of reloading the
        // home page.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            web.loadUrl("https://dongpian.ai/")
        }

        // Starts the periodic arm sync; onDestroy cancels it.
        ui.postDelayed(armTick, 15_000)
    }

    /** 读取皮肤 CSS、壳脚本与 HSL 配置，拼成注入页面的脚本。 */
    private fun buildScript(): String {
        val css = assets.open("skin.css").bufferedReader().use { it.readText() }
        val shellJs = assets.open("shell.js").bufferedReader().use { it.readText() }
        val hsl = assets.open("hsl.txt").bufferedReader().use { it.readText() }
        // The CSS goes through JSONObject.quote so that it becomes a valid JS string literal,
        // while the HSL text is inserted as a raw JS expression.
        return "window.__SHELL_DARK__=true;window.__SHELL_HSL__=" + hsl + ";window.__SHELL_CSS__=" +
            JSONObject.quote(css) + ";\n" + shellJs
    }

    // ───────────────── 广告编排 ─────────────────

    /** 每 15 秒同步一次 arm 状态。 */
    private val armTick = object : Runnable {
        // Reschedules itself after each run; the sync is non-forced, so the page only hears about
        // changes.
        override fun run() { syncArm(force = false); ui.postDelayed(this, 15_000) }
    }

    /** 就绪同步：把 policy 的判定传给页面。 */
    private fun syncArm(force: Boolean) {
        val ready = policy.allow(AdKind.PREROLL)
        // Example: lastArm is null and ready is true, so arm(true) is sent; on the next tick ready
        // is still true, so nothing is sent; a forced call always sends.
        if (!force && lastArm == ready) return
        lastArm = ready
        // The `window.__shell&&` guard turns the call into a no-op when the injected script is
        // absent.
        web.evaluateJavascript("window.__shell&&__shell.arm($ready)", null)
    }

    /** 拉取远端广告位 JSON，失败静默保留内置广告。 */
    private fun loadRemoteAds() {
        val url = "https://shell-config.example/cinema-shell/ads.json"
        if (url.isBlank() || !url.startsWith("https://")) return
        // Runs on a plain background thread; runCatching swallows any network or parse error and
        // keeps the current ads and settings.
        Thread {
            runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000; readTimeout = 5_000
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val cfg = AdConfigParser.parse(body)
                // The config is applied on the main thread, and then the new policy's verdict is
                // pushed to the page.
                ui.post {
                    ads = cfg.ads
                    policy.settings = cfg.settings
                    syncArm(true)
                }
            }
        }.start()
    }

    /** 后台检查更新（至多每 6 小时一次），发现新版才弹窗。 */
    private fun checkUpdate() {
        val url = "https://shell-config.example/cinema-shell/update.json"
        if (url.isBlank() || !url.startsWith("https://")) return
        val prefs = getSharedPreferences("upd", MODE_PRIVATE)
        // Throttle: if the last successful check was less than 21,600,000 ms (6 hours) ago,
        // nothing is fetched.
        if (System.currentTimeMillis() - prefs.getLong("t", 0) < 6 * 3_600_000L) return
        Thread {
            runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000; readTimeout = 5_000
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val info = UpdateParser.parse(body, BuildConfig.BRAND_ID)
                // The timestamp is written only after a fetch and parse succeed, so a failed check
                // is retried on the next launch.
                prefs.edit().putLong("t", System.currentTimeMillis()).apply()
                if (UpdateParser.isNewer(info, BuildConfig.VERSION_CODE)) {
                    // 逐个 HEAD 探测，取第一个可达的地址；全不通仍用第一个地址弹窗。
                    val pick = info!!.urls.firstOrNull { u ->
                        runCatching {
                            val h = URL(u).openConnection() as HttpURLConnection
                            h.requestMethod = "HEAD"; h.connectTimeout = 4_000; h.readTimeout = 4_000
                            h.instanceFollowRedirects = true
                            h.responseCode in 200..399
                        }.getOrDefault(false)
                    } ?: info.urls.first()
                    ui.post { showUpdate(info, pick) }
                }
            }
        }.start()
    }

    /** 展示更新说明，「更新」打开所选地址。 */
    private fun showUpdate(info: UpdateInfo, url: String) {
        // The posted dialog can arrive after the activity has started finishing, in which case
        // nothing is shown.
        if (isFinishing) return
        // 用 URL 的 host 当展示名。
        val host = runCatching { URI(url).host }.getOrNull().orEmpty()
        // A forced update makes the dialog non-cancelable and drops the "later" button.
        AlertDialog.Builder(this)
            .setTitle("发现新版本 ${info.versionName}")
            .setMessage(info.notes.ifBlank { "体验优化与修复" } + "\n\n将从 $host 下载")
            .setPositiveButton("更新") { _, _ -> openUrl(url) }
            .setCancelable(!info.force)
            .apply { if (!info.force) setNegativeButton("稍后", null) }
            .show()
    }

    private fun openUrl(u: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) } catch (_: ActivityNotFoundException) {}
    }

    /**
     * Example: with 3 ads and adIdx at 4, index 1 is returned and adIdx becomes 5.
     */
    private fun nextAd(): Ad = ads[(adIdx % ads.size).also { adIdx++ }]

    private fun openAd(ad: Ad) {
        // Ad links are opened only when they use https; any other link is ignored silently.
        if (ad.url.startsWith("https://")) {
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.url))) } catch (_: ActivityNotFoundException) {}
        }
    }

    private fun cancelPause() { pauseTask?.let { ui.removeCallbacks(it) }; pauseTask = null }

    /** 广告结束释放：通知页面解除接管。 */
    internal fun release() {
        // Clears the hold, tells the page to resume, and then forces an arm sync because the quota
        // may have changed.
        holding = false
        web.evaluateJavascript("window.__shell&&__shell.release()", null)
        syncArm(force = true)
    }

    // ───────────────── SDK 初始化 ─────────────────
    // SDK 不可用时 providers 保持空，只保留自家广告。

    /** 读当前同意态、决定是否初始化 SDK。 */
    private fun setupSdk() {
        val prefs = getSharedPreferences("privacy", MODE_PRIVATE)
        // Consent is stored as an int under "ads_sdk" in the "privacy" preferences, with 0 when
        // unset.
        consent = ConsentState(object : ConsentStore {
            override var value: Int
                get() = prefs.getInt("ads_sdk", 0)
                set(v) { prefs.edit().putInt("ads_sdk", v).apply() }
        })
        // Exactly one branch runs: initialize, ask, or log that only house ads remain.
        when {
            consent.agreed -> initSdk()
            consent.undecided -> showConsentDialog()
            else -> Log.i("ShellAd", "SDK disabled: user declined, house ads only")
        }
    }

    /** 实际初始化 SDK（仅当同意）并把 providers 接到 router 上。 */
    private fun initSdk() {
        // This guard makes initSdk return early when providers already exist or when
        // consent.mayInitSdk(true) is false.
        if (providers.isNotEmpty() || !consent.mayInitSdk(true)) return   // 已初始化 或 未同意
        val live = SdkKind.parseList(BuildConfig.SDK_KIND)
        // Maps each SdkKind to its SdkIds; TOPON and NONE get empty strings.
        val ids = { kind: SdkKind ->
            when (kind) {
                SdkKind.UNIAD -> SdkIds(
                    appId = "YOUR_UNIAD_APP_ID",
                    appKey = "YOUR_UNIAD_APP_KEY",
                    placementId = "YOUR_INTERSTITIAL_PLACEMENT_ID",   // 插屏代码位
                )
                SdkKind.TOPON -> SdkIds("", "", "")
                SdkKind.NONE -> SdkIds("", "", "")
            }
        }
        // If one SDK throws during init, the error is passed to this callback and logged.
        providers = SdkFactory.createAll(this, live, ids, false, false) { k, e ->
            Log.w("ShellAd", "SDK init threw ($k): $e")     // 单个 SDK 初始化抛错只记日志
        }
        // The router is rebuilt around the new providers, with its messages logged.
        router = AdRouter(providers, HandlerScheduler(ui), onLog = { Log.i("ShellAd", "router: $it") })
        Log.i("ShellAd", "waterfall: ${providers.joinToString(" → ") { it.name }.ifEmpty { "(none)" }}")
        if (providers.isEmpty()) Log.i("ShellAd", "SDK not available (empty IDs or init failure) → house ads only")
    }

    /** 隐私同意弹窗：不可取消；「查看隐私政策」打开政策页但不关闭弹窗。 */
    private fun showConsentDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(ConsentText.TITLE)
            .setMessage(ConsentText.body(SdkKind.vendorLabels(SdkKind.parseList(BuildConfig.SDK_KIND)), "https://shell-config.example/cinema-shell/privacy.html", false))
            .setCancelable(false)
            .setPositiveButton("同意并继续") { _, _ ->
                consent.agree(); initSdk()
            }
            .setNegativeButton("不同意，不看广告") { _, _ -> consent.decline() }
            .setNeutralButton("查看隐私政策", null)   // 不因"打开政策"关闭弹窗
            .create()
        dialog.show()
        // Neutral 按钮覆盖 onClick 以免关闭自身。
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shell-config.example/cinema-shell/privacy.html"))) }
        }
    }

    /**
     * 全屏广告编排：向 router 请求上游广告；没有任何上游时静默放行。
     *   pageAlreadyHeld=true 时页面已停住视频，不重复发 hold。
     */
    private fun showFullAd(kind: AdKind, autoSec: Int, pageAlreadyHeld: Boolean) {
        // Any pending pause ad is cleared first, so it cannot appear while the full ad is being
        // requested.
        cancelPause(); overlay.dismissPause()
        holding = true
        // For a preroll, the page has already paused itself, so no second hold is sent.
        if (!pageAlreadyHeld) web.evaluateJavascript("window.__shell&&__shell.hold()", null)
        // Only one router request is live at a time.
        pendingAd?.cancel()
        val houseRelease = {
            pendingAd = null
            Log.i("ShellAd", "no SDK ad, house fallback disabled → silent release")
            release()
        }
        // With no providers, the request is skipped and the page is released right away.
        if (providers.isEmpty()) {
            houseRelease(); return
        }
        // Quota is recorded only in onRevenue, so a full ad that never delivers does not count
        // toward the cap.
        pendingAd = router.request(
            onRevenue = { policy.record(kind); syncArm(force = true) },   // 上游广告成交：计入配额
            onDone = { pendingAd = null; release() },                     // 播完/关闭
            houseRelease = houseRelease,
            onActionClick = { overlay.dismissFull(true); holding = true
                web.evaluateJavascript("window.__shell&&__shell.hold()", null) },
            onFailedPass = { release() },                                  // 失败时静默放行
        )
    }

    /** 页面上报的视频事件。 */
    private fun onEvent(e: JSONObject) {
        // Dispatches on field "e"; a missing field reads as an empty string, and unknown events
        // are ignored.
        when (e.optString("e")) {
            "preroll" -> if (policy.allow(AdKind.PREROLL)) showFullAd(AdKind.PREROLL, 5, pageAlreadyHeld = true) else release()
            "pause" -> {
                videoPaused = true
                lastRect = floatArrayOf(e.optDouble("x").toFloat(), e.optDouble("y").toFloat(),
                    e.optDouble("w").toFloat(), e.optDouble("h").toFloat())
                // optDouble returns NaN for missing fields, and NaN > 3.0 is false, so no ad is
                // scheduled. Example: d=120 and t=118 give rem=2, so no ad is shown either.
                val rem = e.optDouble("d") - e.optDouble("t")
                // 满足条件时延迟 pauseDelayMs 再弹暂停广告；其间播放、拖动、导航或 onPause 会取消。
                if (!holding && !e.optBoolean("ended") && !e.optBoolean("seeking")
                    && rem > 3.0 && lastRect[2] >= 240f && policy.allow(AdKind.PAUSE)) {
                    cancelPause()
                    // Delay comes from policy.settings.pauseDelayMs; any earlier pending check is
                    // removed first.
                    pauseTask = Runnable { onEventPauseCheck() }.also { ui.postDelayed(it, policy.settings.pauseDelayMs) }
                }
            }
            "playing", "play" -> { videoPaused = false; cancelPause(); overlay.dismissPause() }
            "waiting", "seeking" -> cancelPause()
            "ended" -> { cancelPause(); overlay.dismissPause()
                // An endroll is skipped while a full ad already holds the page.
                if (!holding && policy.allow(AdKind.ENDROLL)) showFullAd(AdKind.ENDROLL, 0, false) }
            "nav" -> { cancelPause(); overlay.dismissPause(); syncArm(force = true) }
            "fs" -> setLandscape(e.optBoolean("on"))   // 网页播放器全屏
        }
    }

    private fun onEventPauseCheck() {
        // Conditions are checked again when the timer fires, because play, a full ad or the policy
        // may have changed during the delay.
        if (videoPaused && !holding && !overlay.isFullShowing() && policy.allow(AdKind.PAUSE)) {
            // The pause ad counts toward quota when it is shown, unlike full ads, which count on
            // revenue.
            policy.record(AdKind.PAUSE)
            val locW = IntArray(2); val locR = IntArray(2)
            // The WebView's offset inside root is passed along with lastRect. Example: web at
            // window y=100 and root at y=0 give a y offset of 100.
            web.getLocationInWindow(locW); root.getLocationInWindow(locR)
            val ad = nextAd(); val r = lastRect
            overlay.showPause(ad, r[0], r[1], r[2], r[3], locW[0] - locR[0], locW[1] - locR[1]) {}
        }
    }

    // ───────────────── 导航守护 ─────────────────

    /**
     * dongpian.ai 及其子域的 http(s) 链接留在 WebView 内；其他链接交给系统，
     * 无法打开时提示。
     */
    private fun handleUrl(uri: Uri?): Boolean {
        // Returning true stops the WebView from loading the URL; false lets it load in place.
        if (uri == null) return false
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase()
        val httpish = scheme == "http" || scheme == "https"
        // Any scheme other than http or https, a missing host, or a host outside the site's domain
        // and its subdomains is handed to the system. The host is lowercased first, so a host
        // whose last label is the domain with another suffix appended still goes out.
        if (!httpish || host == null || (host != "dongpian.ai" && !host.endsWith(".dongpian.ai"))) {
            try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            catch (_: Throwable) { Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show() }
            return true
        }
        return false   // 站内放行
    }

    // ───────────────── 全屏 ─────────────────

    /** 网页请求全屏：把自定义视图盖在 WebView 上方并切横屏。 */
    private fun enterFullscreen(view: View, cb: WebChromeClient.CustomViewCallback) {
        // If a custom view is already shown, the new one is refused at once and the first is kept.
        if (customView != null) { cb.onCustomViewHidden(); return }
        customView = view; customCb = cb
        view.setBackgroundColor(0xFF000000.toInt())
        // Inserted directly above the WebView, so errorView, which was added later, stays above
        // it.
        root.addView(view, root.indexOfChild(web) + 1, FrameLayout.LayoutParams(-1, -1))
        setLandscape(true)
    }

    /** 全屏时横屏并隐藏系统栏；退出时恢复方向与系统栏。 */
    @Suppress("SourceLockedOrientationActivity")
    private fun setLandscape(on: Boolean) {
        webFs = on
        // Sensor landscape lets the device rotate between the two landscape orientations;
        // unspecified returns orientation control to the system.
        requestedOrientation = if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                               else   ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val c = WindowCompat.getInsetsController(window, window.decorView)
        // While the bars are hidden, a swipe brings them back only for a moment.
        if (on) { c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                  c.hide(WindowInsetsCompat.Type.systemBars()) }
        else c.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun exitFullscreen() {
        val v = customView ?: return
        // The view is detached before the WebView is notified, and both references are cleared so
        // enterFullscreen accepts the next view.
        root.removeView(v); customView = null; customCb?.onCustomViewHidden(); customCb = null
        setLandscape(false)
    }

    // ───────────────── 生命周期 / 返回键 ─────────────────

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back press unwinds in a fixed order: ad request, full ad, pause ad, custom view, page
        // fullscreen, history, and finally finishing the activity.
        if (pendingAd != null && !overlay.isFullShowing()) {   // 广告请求中、全屏广告未显示 → 取消并放行
            pendingAd?.cancel(); pendingAd = null; release(); return
        }
        // A full ad closed by back press also cancels its request and releases the page.
        if (overlay.isFullShowing()) { overlay.dismissFull(programmatic = true); pendingAd?.cancel(); pendingAd = null; release(); return }  // 全屏广告显示中 → 关掉继续
        if (overlay.isPauseShowing()) { overlay.dismissPause(); return }
        if (customView != null) { exitFullscreen(); return }
        if (webFs) {  // 网页播放器全屏：返回先退出全屏
            // Page fullscreen is left by the page's own script; the page then reports "fs" off,
            // which restores orientation.
            web.evaluateJavascript("window.__shell&&__shell.exitWebFullscreen()", null); return
        }
        if (web.canGoBack()) { web.goBack(); return }
        super.onBackPressed()
    }

    /**
     * Saves the WebView state so that onCreate can restore it.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }
    /**
     * Leaving the screen drops any pending pause ad.
     */
    override fun onPause() { super.onPause(); cancelPause() }
    /**
     * Callbacks are cleared first so no posted task touches the WebView after destroy; the view is
     * detached from its parent before destroy.
     */
    override fun onDestroy() { ui.removeCallbacksAndMessages(null); overlay.dismissAll(); (web.parent as? ViewGroup)?.removeView(web); web.destroy(); super.onDestroy() }

    /** JS → 原生桥。回调切到主线程，解析 JSON 后交给 onEvent。 */
    inner class Bridge {
        @JavascriptInterface fun event(json: String) {
            // Bridge calls arrive off the main thread and are posted to `ui`; runCatching drops
            // malformed JSON and any error raised inside onEvent.
            ui.post { runCatching { onEvent(JSONObject(json)) } }
        }
    }
}
