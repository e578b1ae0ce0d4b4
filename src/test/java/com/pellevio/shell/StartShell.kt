package com.pellevio.shell

import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * 启动器（不是测试）：以 Robolectric 为宿主启动 MainActivity，打印首次启动时用户看到的内容。
 * 运行：mvn -q test -Dtest=StartShell -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartShell {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        println("WebView: " + shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return
        println("Dialog: " + shadowOf(dialog).title)
        println(shadowOf(dialog).message)
        for (b in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)) {
            println("[" + dialog.getButton(b).text + "]")
        }
    }
}
