/*
 * A runner that uses the Robolectric test machinery to start MainActivity once with no network and
 * no stored consent. It prints the loaded URL and then the consent dialog's title, message and
 * three button labels, and asserts nothing.
 */
package com.pellevio.shell

import android.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * 启动器（不是测试）：以 Robolectric 为宿主启动 MainActivity，打印首次启动时用户看到的内容。
 * 运行：mvn -q test -Dtest=StartShell -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartShell {
    @Test
    fun start() {
        val s = Shell()   // 配置与更新地址在此不可达，不碰网络
        println("WebView: " + s.page.lastLoadedUrl)
        // Stops after printing the URL if no dialog was shown.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return
        println("Dialog: " + shadowOf(dialog).title)
        println(shadowOf(dialog).message)
        for (b in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)) {
            println("[" + dialog.getButton(b).text + "]")
        }
    }
}
