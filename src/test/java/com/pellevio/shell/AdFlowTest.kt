/*
 * Robolectric tests that drive MainActivity through the Shell harness by sending page events over
 * ShellBridge. They check that the pause card appears only after a delay, that prerolls and
 * endrolls count toward the daily total stored as "dc" in the "ads" prefs, and that remote config
 * can replace the built-in ads. The last JavaScript the page evaluated, arm(true) or arm(false),
 * shows whether the shell released the page or is holding it.
 */
package com.pellevio.shell

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdFlowTest {
    /**
     * A pause event; x, y, w and h are the video rectangle that AdOverlay scales into pixels.
     */
    private val pause = """{"e":"pause","x":0,"y":40,"w":320,"h":180,"d":100,"t":10}"""
    private val armTrue = "window.__shell&&__shell.arm(true)"
    private val armFalse = "window.__shell&&__shell.arm(false)"
    private fun count() = prefs("ads").getInt("dc", 0)

    /** 清掉主插片的间隔，让下一个片头/片尾可以展示。 */
    private fun intervalPassed() = prefs("ads").edit().putLong("lm", 0).commit()

    @Test
    fun aPauseShowsTheCardAfterTheDelayUnlessPlayCancelsIt() {
        val s = Shell()
        s.event(pause)
        s.event("""{"e":"play"}""")
        // A play event that arrives before the delay cancels the card: after 3 s there is no card
        // and nothing is counted.
        s.idle(3_000)
        assertNull(s.find("广告位招商"))
        assertEquals(0, count())

        s.event(pause)
        // With the default settings 2.5 s is enough for the card to appear, and showing it adds
        // one to dc.
        s.idle(2_500)
        assertEquals(1, count())
        (s.find("广告位招商")!!.parent as View).performClick()
        assertEquals("https://github.com/", s.startedUrl())
    }

    @Test
    fun aPrerollShowsTheSdkAdCountsItAndReleasesThenTheIntervalReleasesAtOnce() {
        val s = Shell(consent = 1)
        s.web.webViewClient.onPageFinished(s.web, "https://dongpian.ai/")
        assertEquals(armTrue, s.page.lastEvaluatedJavascript)
        s.event("""{"e":"preroll"}""")
        assertEquals(1, count())
        assertEquals(armFalse, s.page.lastEvaluatedJavascript)

        // Overwriting the last script with a marker proves that the arm(false) asserted next comes
        // from this second preroll, which the interval blocks without counting.
        s.web.evaluateJavascript("marker", null)
        s.event("""{"e":"preroll"}""")
        assertEquals(1, count())
        assertEquals(armFalse, s.page.lastEvaluatedJavascript)   // release() 之后的同步
    }

    @Test
    fun anEndrollWaitsForTheSdkAndBackCancelsAPendingRequest() {
        val s = Shell(consent = 1)
        s.event("""{"e":"ended"}""")
        assertEquals(1, count())

        intervalPassed()
        s.event("""{"e":"ended"}""")   // SDK 正在重新拉取：等待
        assertEquals(1, count())
        // A single poll lets the router find the reloaded SDK ad ready, and showing it brings the
        // count to 2.
        s.idle(AdRouter.POLL_MS)
        assertEquals(2, count())

        intervalPassed()
        s.event("""{"e":"ended"}""")
        // The marker shows that arm(true) after the back press comes from cancelling the pending
        // request.
        s.web.evaluateJavascript("marker", null)
        s.activity.onBackPressed()
        assertEquals(armTrue, s.page.lastEvaluatedJavascript)   // 已取消并放行
        // Five idle seconds add no count, so the cancelled request never shows anything later.
        s.idle(5_000)
        assertEquals(2, count())
    }

    @Test
    fun theRemoteConfigReplacesAdsAndSettingsAndABrokenOneKeepsTheBuiltIns() {
        val json = """{"ads":[{"t":"远程广告","u":"https://ads.example/x"}],
            "settings":{"preroll":false,"pauseDelayMs":1500}}"""
        val s = Shell(serve = mapOf(ADS_URL to json))
        s.until { s.page.lastEvaluatedJavascript == armFalse }
        s.event(pause)
        // 1.5 s matches the remote pauseDelayMs, so the card titled by the remote ad appears at
        // the new delay.
        s.idle(1_500)
        assertNotNull(s.find("远程广告"))

        val broken = Shell(serve = mapOf(ADS_URL to "{broken"))
        broken.until { ADS_URL in FakeHttps.hits }
        // The sleep gives the background fetch time to finish. Clearing the "ads" prefs removes
        // stored counters and timestamps, so the pause card is allowed again.
        Thread.sleep(100)
        prefs("ads").edit().clear().commit()
        broken.event(pause)
        broken.idle(2_500)
        assertNotNull(broken.find("广告位招商"))
    }
}
