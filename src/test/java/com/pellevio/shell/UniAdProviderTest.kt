/*
 * Drives UniAdProvider, SdkFactory and AdLoaderAdapter under Robolectric. The tests advance the
 * main looper by hand because the SDK interstitial posts its load and show callbacks there. They
 * check five behaviours: showing before a load fails; a failed load is not retried during the
 * cooldown; an unanswered load fails on a timeout; a load begun while an ad is on screen survives
 * that ad's close; and one vendor failing does not stop the others.
 */
package com.pellevio.shell

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.dcloud.openapi.ad.adapter.AdLoaderAdapter
import io.dcloud.openapi.ad.adapter.AdSlotLoader
import io.dcloud.openapi.core.entry.DCloudAOLSlot
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UniAdProviderTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun showWhenNotReadyFailsAndAFailedLoadWaitsOutTheCooldown() {
        val p = UniAdProvider(activity, "app", "key", " ", false)   // 空白代码位：SDK 报错
        var failure = ""
        p.show(object : ShowCallback {
            override fun onShown() {}
            override fun onClosed() {}
            override fun onFailed(reason: String) { failure = reason }
        })
        assertEquals("not ready", failure)
        // FAILED only appears after idling, so a load had already been posted before this point;
        // the blank adpid makes its callback report error -5001.
        looper.idle()
        assertEquals(LoadState.FAILED, p.state)
        p.preload()
        assertEquals(LoadState.FAILED, p.state)   // 20 秒冷却内不重拉
    }

    @Test
    fun aLoadWithNoAnswerTimesOutAfterFifteenSeconds() {
        val p = UniAdProvider(activity, "app", "key", "adpid", false)
        p.preload()
        val sdk = ReflectionHelpers.getField<Any>(p, "ad")
        // Dropping every message on the SDK's private handler discards the posted load result, so
        // only the provider's own timer can end LOADING.
        ReflectionHelpers.getField<Handler>(sdk, "main").removeCallbacksAndMessages(null)   // SDK 不应答
        looper.idle()
        assertEquals(LoadState.LOADING, p.state)
        looper.idleFor(Duration.ofMillis(14_999))
        assertEquals(LoadState.LOADING, p.state)
        // The total of 14,999 plus 1 ms reaches exactly 15,000 ms, which is the first moment the
        // timeout fires.
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(LoadState.FAILED, p.state)
    }

    @Test
    @Config(instrumentedPackages = ["com.pellevio.shell"])   // 冷却按 Robolectric 时钟计时
    fun aLoadStartedWhileAnAdIsOnScreenSurvivesItsClose() {
        val p = UniAdProvider(activity, "app", "key", "adpid", false)
        looper.idleFor(Duration.ofSeconds(20))        // 过了拉单冷却
        val shown = ArrayList<String>()
        val cb = object : ShowCallback {
            override fun onShown() { shown += "shown" }
            override fun onClosed() { shown += "closed" }
            override fun onFailed(reason: String) { shown += reason }
        }
        p.show(cb)
        p.preload()                                  // 广告在屏上时开始下一次拉单
        // This one second runs the first show's posted onShow and onClose as well as the second
        // load's posted success.
        looper.idleFor(Duration.ofMillis(1_000))
        assertEquals(LoadState.READY, p.state)
        p.show(cb)
        looper.idle()
        assertEquals(listOf("shown", "closed", "shown", "closed"), shown)
    }

    @Test
    fun oneVendorFailingLeavesTheOthers() {
        val asked = ArrayList<SdkKind>()
        val errors = ArrayList<SdkKind>()
        val ids = { k: SdkKind -> asked += k; SdkIds("app", "key", "adpid") }
        // A plain Activity() makes the UNIAD build fail through the error callback, while TOPON is
        // asked for ids but yields neither a provider nor an error.
        val none = SdkFactory.createAll(Activity(), listOf(SdkKind.UNIAD, SdkKind.TOPON), ids, false, false) { k, _ -> errors += k }
        assertTrue(none.isEmpty())
        assertEquals(listOf(SdkKind.UNIAD, SdkKind.TOPON), asked)
        assertEquals(listOf(SdkKind.UNIAD), errors)
        val live = SdkFactory.createAll(activity, listOf(SdkKind.UNIAD), ids, false, false)
        assertEquals(listOf("uniad-interstitial"), live.map { it.name })
    }

    @Test
    fun theAdapterAnswersSplashSlotsOnly() {
        val adapter = AdLoaderAdapter()
        // Slot type 1 gets the SDK's own loader; any other type shown here gets null.
        assertTrue(adapter.getAd(activity, DCloudAOLSlot(1)) is AdSlotLoader)
        assertNull(adapter.getAd(activity, DCloudAOLSlot(2)))
    }
}
