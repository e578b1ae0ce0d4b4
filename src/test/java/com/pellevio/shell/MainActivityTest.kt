package com.pellevio.shell

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsTheSiteWithTheBridgeAndAsksForConsent() {
        val s = Shell()
        assertEquals("https://dongpian.ai/", s.page.lastLoadedUrl)
        assertNotNull(s.page.getJavascriptInterface("ShellBridge"))
        s.web.webViewClient.onPageStarted(s.web, "https://dongpian.ai/", null)
        assertTrue(s.page.lastEvaluatedJavascript.startsWith("window.__SHELL_DARK__=true;window.__SHELL_HSL__={"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(ConsentText.TITLE, shadowOf(dialog).title)
    }
}
