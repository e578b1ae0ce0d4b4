/*
 * Builds and removes ad views stacked on a shared FrameLayout root. showPause turns a page-space
 * video rectangle into pixels and builds a gradient card with title, body and a call-to-action
 * pill. It places the card and a round close button inside a frame sized to that rectangle, adds
 * the frame to root and keeps it in pauseView. At most one pause frame exists at a time, because
 * showPause first calls dismissPause. Card clicks go to onClick. The close button removes the
 * frame and then calls onClose. dismissAll clears both the pause slot and the full-screen slot.
 */
package com.pellevio.shell

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 广告浮层：暂停时盖在视频上的自家广告卡片；全屏槽位只管理已持有的视图。
 * 点卡片回调 [onClick]。
 */
class AdOverlay(
    private val activity: Activity,
    private val root: FrameLayout,
    private val onClick: (Ad) -> Unit,
) {
    /**
     * The frame that showPause added, kept so dismissPause removes exactly that view; null means
     * no pause card is on screen.
     */
    private var pauseView: View? = null
    private var fullView: View? = null

    /**
     * 在视频矩形上显示暂停卡片。x/y/w/h 为网页 CSS 像素（乘以屏幕密度），
     * dx/dy 为 WebView 在 root 中的偏移（已是像素）。
     */
    fun showPause(ad: Ad, x: Float, y: Float, w: Float, h: Float, dx: Int, dy: Int, onClose: () -> Unit) {
        dismissPause()
        // Example at density 2: a 320×180 CSS rectangle at y=40 becomes a 640×360 frame with
        // topMargin 80+dy, and the card inside it is 70% of that width, 448 px.
        val d = activity.resources.displayMetrics.density
        val pad = (12 * d).toInt()
        fun text(s: String, size: Float) = TextView(activity).apply {
            text = s; textSize = size; setTextColor(0xFFFFFFFF.toInt())
        }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(ad.c1, ad.c2))
                .apply { cornerRadius = 8 * d }
            addView(text(ad.title, 16f).apply { typeface = Typeface.DEFAULT_BOLD })
            addView(text(ad.body, 13f))
            addView(text(ad.cta, 14f).apply {
                setPadding(pad, pad / 2, pad, pad / 2)
                background = GradientDrawable().apply { setColor(0x66000000); cornerRadius = 16 * d }
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = pad / 2 })
            setOnClickListener { onClick(ad) }
        }
        val close = text("✕", 16f).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x99000000.toInt()) }
            contentDescription = "关闭"
            // The frame is removed before onClose runs, so the callback already sees
            // isPauseShowing() as false.
            setOnClickListener { dismissPause(); onClose() }
        }
        val frame = FrameLayout(activity).apply {
            // Gravity.CENTER centres the card inside the video-sized frame, and its height wraps
            // its content.
            addView(card, FrameLayout.LayoutParams((w * d * 0.7f).toInt(), -2, Gravity.CENTER))
            addView(close, FrameLayout.LayoutParams((28 * d).toInt(), (28 * d).toInt(), Gravity.TOP or Gravity.END))
        }
        // Margins position the frame because root is a FrameLayout; dx/dy are added after scaling
        // because they are already pixels.
        root.addView(frame, FrameLayout.LayoutParams((w * d).toInt(), (h * d).toInt()).apply {
            leftMargin = (x * d).toInt() + dx
            topMargin = (y * d).toInt() + dy
        })
        pauseView = frame
    }

    /**
     * Only resets the field when nothing is shown, so repeated calls are harmless.
     */
    fun dismissPause() {
        pauseView?.let { root.removeView(it) }
        pauseView = null
    }

    fun isPauseShowing(): Boolean = pauseView != null

    fun isFullShowing(): Boolean = fullView != null

    /** 关掉全屏槽位；[programmatic] = 由代码（而非用户）关闭。 */
    fun dismissFull(programmatic: Boolean) {
        fullView?.let { root.removeView(it) }
        fullView = null
    }

    fun dismissAll() {
        dismissPause()
        dismissFull(programmatic = true)
    }
}
