/*
 * Robolectric tests of MainActivity's behaviour at startup and at run time. They cover the initial
 * load with the JavaScript bridge and the injected script, and the consent dialog with how its
 * choice is stored. They also cover the update dialog with its throttling, link routing,
 * fullscreen handling with the back key, and the error view. Network replies come from FakeHttps,
 * while prefs and dialog shadows carry state between the steps and the separate Shell starts
 * inside one test.
 */
package com.pellevio.shell

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val privacyUrl = "https://shell-config.example/cinema-shell/privacy.html"
    private val preroll = """{"e":"preroll"}"""

    /**
     * A minimal request stub; main decides whether it counts as the main document.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * An update entry for the "chiyan" brand with two https download links.
     */
    private fun update(code: Int, force: Boolean) = """{"versions":{"chiyan":{"versionCode":$code,
        "versionName":"1.3","notes":"修复播放","force":$force,
        "urls":["https://dl1.example/a.apk","https://dl2.example/a.apk"]}}}"""

    @Test
    fun startLoadsTheSiteWithTheBridgeAndAsksForConsent() {
        val s = Shell()
        assertEquals("https://dongpian.ai/", s.page.lastLoadedUrl)
        assertNotNull(s.page.getJavascriptInterface("ShellBridge"))
        // On page start the shell runs a script that sets __SHELL_DARK__ and __SHELL_HSL__ before
        // the site's own code.
        s.web.webViewClient.onPageStarted(s.web, "https://dongpian.ai/", null)
        assertTrue(s.page.lastEvaluatedJavascript.startsWith("window.__SHELL_DARK__=true;window.__SHELL_HSL__={"))
        // No stored choice yet, so the first start shows the consent dialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(ConsentText.TITLE, shadowOf(dialog).title)
    }

    @Test
    fun agreeingStartsTheSdkAndThePolicyLinkKeepsTheDialogOpen() {
        val s = Shell()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The neutral button opens the privacy page in another activity and leaves the dialog
        // open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals(privacyUrl, s.startedUrl())
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        s.idle()
        // Agreeing stores 1, and after idle the SDK is ready for the next preroll.
        assertEquals(1, prefs("privacy").getInt("ads_sdk", 0))
        s.event(preroll)
        assertEquals(1, prefs("ads").getInt("dc", 0))   // SDK 广告已展示并计入配额
    }

    @Test
    fun decliningIsRememberedWithNoDialogAndNoSdkOnTheNextStart() {
        val first = Shell()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        first.idle()
        // Declining stores 2.
        assertEquals(2, prefs("privacy").getInt("ads_sdk", 0))
        // Comparing dialog counts before and after the second start proves that no new dialog
        // appeared.
        val shown = ShadowDialog.getShownDialogs().size
        val s = Shell()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        s.event(preroll)
        assertEquals(0, prefs("ads").getInt("dc", 0))
        assertEquals("window.__shell&&__shell.arm(true)", s.page.lastEvaluatedJavascript)   // 已放行
    }

    @Test
    fun consentStateReadsTheStoredChoice() {
        // The stored values work out to 0 undecided, 1 agreed and 2 declined. mayInitSdk needs
        // both agreement and a true argument.
        val store = object : ConsentStore { override var value = 0 }
        val c = ConsentState(store)
        assertTrue(c.undecided); assertFalse(c.mayInitSdk(true))
        c.agree()
        assertTrue(c.agreed); assertTrue(c.mayInitSdk(true)); assertFalse(c.mayInitSdk(false))
        c.decline()
        assertEquals(2, store.value); assertFalse(c.undecided || c.agreed)
    }

    @Test
    fun aNewerVersionShowsTheDialogAndUpdateOpensTheReachableLinkOncePerSixHours() {
        // Only dl2 answers, so the dialog names dl2.example and Update opens that link.
        val serve = mapOf(UPDATE_URL to update(1300, false), "https://dl2.example/a.apk" to "")
        val s = Shell(consent = 2, serve = serve)
        s.until { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 1.3", shadowOf(dialog).title)
        // The message is the notes followed by the host of the reachable link.
        assertEquals("修复播放\n\n将从 dl2.example 下载", shadowOf(dialog).message)
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        s.idle()
        assertEquals("https://dl2.example/a.apk", s.startedUrl())

        // A second start soon after fetches ads.json but skips update.json, the six-hour throttle
        // from the test name.
        Shell(consent = 2, serve = serve).until { ADS_URL in FakeHttps.hits }
        Thread.sleep(100)
        assertFalse(UPDATE_URL in FakeHttps.hits)
    }

    @Test
    fun aForcedUpdateCannotBeDismissedAndAnOlderOneShowsNothing() {
        val s = Shell(consent = 2, serve = mapOf(UPDATE_URL to update(1300, true)))
        s.until { ShadowDialog.getLatestDialog() != null }
        val forced = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(forced).isCancelable)
        // A forced update cannot be cancelled and hides the negative button.
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)

        // Clearing "upd" removes the last-check time so the next start checks again; "t" becomes
        // positive once that check has run.
        prefs("upd").edit().clear().commit()
        val older = Shell(consent = 2, serve = mapOf(UPDATE_URL to update(1100, false)))
        older.until { prefs("upd").getLong("t", 0) > 0 }
        older.idle()
        // An older version shows nothing, so the latest dialog is still the forced one.
        assertSame(forced, ShadowDialog.getLatestDialog())
    }

    @Test
    fun siteLinksStayInsideOthersGoToTheSystemAndDownloadsToo() {
        val s = Shell(consent = 2)
        val client = s.web.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(s.web, request("https://dongpian.ai/v/1")))
        // The site host and its subdomain stay in the WebView even over http, while a lookalike
        // host is handed to the system.
        assertFalse(client.shouldOverrideUrlLoading(s.web, request("http://m.dongpian.ai/")))
        assertTrue(client.shouldOverrideUrlLoading(s.web, request("https://evildongpian.ai/")))
        assertEquals("https://evildongpian.ai/", s.startedUrl())
        shadowOf(s.activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(s.web, request("weixin://pay")))
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast())
        shadowOf(s.activity.application).checkActivities(false)
        // Downloads are opened by the system rather than inside the WebView.
        s.page.downloadListener.onDownloadStart("https://dl.example/a.apk", "", "", "", 0)
        assertEquals("https://dl.example/a.apk", s.startedUrl())
    }

    @Test
    fun fullscreenTurnsToLandscapeAndBackUndoesItThenGoesThroughHistory() {
        val s = Shell(consent = 2)
        val view = View(s.activity)
        var hidden = 0
        s.web.webChromeClient!!.onShowCustomView(view, WebChromeClient.CustomViewCallback { hidden++ })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, s.activity.requestedOrientation)
        // The custom view is added at index 1, above the WebView.
        assertSame(view, s.root.getChildAt(1))
        s.activity.onBackPressed()
        // Back leaves custom-view fullscreen, restores orientation, calls the callback once and
        // removes the view.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, s.activity.requestedOrientation)
        assertEquals(1, hidden)
        assertEquals(-1, s.root.indexOfChild(view))

        s.event("""{"e":"fs","on":true}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, s.activity.requestedOrientation)
        s.activity.onBackPressed()
        // For page fullscreen, back asks the page to exit, and orientation returns only when the
        // page reports fs off.
        assertEquals("window.__shell&&__shell.exitWebFullscreen()", s.page.lastEvaluatedJavascript)
        s.event("""{"e":"fs","on":false}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, s.activity.requestedOrientation)

        s.page.setCanGoBack(true)
        s.activity.onBackPressed()
        // With history, back calls goBack; without it, the activity finishes.
        assertEquals(1, s.page.goBackInvocations)
        s.page.setCanGoBack(false)
        s.activity.onBackPressed()
        assertTrue(s.activity.isFinishing)
    }

    @Test
    fun aFailedMainDocumentShowsTheErrorViewAndATapReloads() {
        val s = Shell(consent = 2)
        // With no custom view present, index 1 holds the error view.
        val errorView = s.root.getChildAt(1)
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed subresource leaves the error view hidden; only a failed main document shows it.
        s.web.webViewClient.onReceivedError(s.web, request("https://dongpian.ai/a.png", main = false), error)
        assertEquals(View.GONE, errorView.visibility)
        s.web.webViewClient.onReceivedError(s.web, request("https://dongpian.ai/"), error)
        assertEquals(View.VISIBLE, errorView.visibility)
        // A tap hides the view and reloads the page once.
        errorView.performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(1, s.page.reloadInvocations)
    }
}
