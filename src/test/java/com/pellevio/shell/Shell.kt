/*
 * Harness for the Robolectric tests. FakeHttps swaps in a global https handler that serves only
 * the given bodies and logs each URL that is opened. Shell seeds the consent pref, builds
 * MainActivity, and exposes the root layout, the WebView and its shadow. It also has helpers to
 * send bridge events, advance the main looper, poll for results from background threads, read
 * started intents and find views by text.
 */
package com.pellevio.shell

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The config and update addresses the app fetches; tests serve them through FakeHttps.
 */
const val ADS_URL = "https://shell-config.example/cinema-shell/ads.json"
const val UPDATE_URL = "https://shell-config.example/cinema-shell/update.json"

fun prefs(name: String): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/** 测试里的 https：只回应 [bodies] 里的地址，其余一律不可达，不碰真实网络。 */
object FakeHttps {
    val bodies = ConcurrentHashMap<String, String>()
    val hits = CopyOnWriteArrayList<String>()
    // URL.setURLStreamHandlerFactory may be called only once per JVM and throws on a second call,
    // so this flag guards it.
    private var installed = false

    fun serve(map: Map<String, String>) {
        if (!installed) {
            // Only https is routed to the fake; returning null leaves other protocols to the JDK.
            URL.setURLStreamHandlerFactory { if (it == "https") Handler else null }
            installed = true
        }
        // Each Shell resets bodies and hits, so hits reflects only the latest start.
        bodies.clear(); bodies.putAll(map); hits.clear()
    }

    private object Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = object : HttpURLConnection(u) {
            override fun connect() {
                // Every attempt is logged before the reachability check, so tests see fetches of
                // unreachable URLs as well.
                hits += url.toString()
                if (!bodies.containsKey(url.toString())) throw IOException("unreachable: $url")
            }
            // Each read calls connect, so every call adds one entry to hits.
            override fun getInputStream(): InputStream { connect(); return bodies.getValue(url.toString()).byteInputStream() }
            // Served URLs always answer 200; unserved ones throw IOException from connect.
            override fun getResponseCode(): Int { connect(); return 200 }
            override fun disconnect() {}
            override fun usingProxy() = false
        }
    }
}

/** 以 Robolectric 为宿主启动 MainActivity；[consent] 预置隐私选择（1 同意 2 拒绝），[serve] 是 https 应答。 */
class Shell(consent: Int? = null, serve: Map<String, String> = emptyMap()) {
    init {
        FakeHttps.serve(serve)
        // Kotlin runs this init before the property initializers below, and commit writes
        // synchronously, so the activity built next reads the seeded consent.
        consent?.let { prefs("privacy").edit().putInt("ads_sdk", it).commit() }
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The activity's own FrameLayout is the first child of the content view, and the WebView is
     * its child 0.
     */
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    val web = root.getChildAt(0) as WebView
    val page get() = shadowOf(web)

    /** 页面经 ShellBridge 上报一个事件。 */
    fun event(json: String) {
        (page.getJavascriptInterface("ShellBridge") as MainActivity.Bridge).event(json)
        // Runs any main-thread work that the event posted.
        idle()
    }

    /**
     * Advances the paused main looper by ms; 0 runs only tasks already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** 等后台线程（拉配置 / 检查更新）的结果回到主线程。 */
    fun until(done: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep each, about 5 s, before failing.
        repeat(500) { idle(); if (done()) return; Thread.sleep(10) }
        fail("timed out")
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the following start.
     */
    fun startedUrl(): String? = shadowOf(activity).nextStartedActivity?.dataString

    /** root 下文字为 [text] 的视图。 */
    fun find(text: String, v: View = root): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(text, v.getChildAt(it)) }
        else -> null
    }
}
