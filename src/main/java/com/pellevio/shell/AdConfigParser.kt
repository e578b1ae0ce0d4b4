/*
 * Turns JSON config text into an AdConfig. Ads with an https link and a non-blank title are kept,
 * and their missing fields get defaults. Optional settings start from AdSettings defaults and are
 * clamped. BUILTIN replaces an empty ad list, so the result always has ads.
 */
package com.pellevio.shell

import org.json.JSONException
import org.json.JSONObject

/**
 * 解析配置（JSON）→ AdConfig。
 * 这里只做「把文本变成数据」这一件事；
 * 解析出的广告列表为空时回退内置兜底（见 [BUILTIN]）。
 */
object AdConfigParser {

    /** 解析出的广告列表为空时使用的内置兜底。 */
    val BUILTIN: List<Ad> = listOf(
        Ad(
            "house-1",
            "广告位招商",
            "播放前 · 暂停 · 片尾，三个位置，换广告不用发版。",
            "了解详情",
            "https://github.com/",
            0xFF1FD1B8.toInt(),
            0xFF7B3FF2.toInt(),
        ),
        Ad(
            "house-2",
            "示例广告",
            "这是一条自家示例广告。远程 ads.json 可替换为你的推广链接。",
            "去看看",
            "https://github.com/topics/video-player",
            0xFFFF8A3D.toInt(),
            0xFFE0245E.toInt(),
        ),
    )

    /** 'RRGGBB' / 'AARRGGBB' → ARGB（0xAARRGGBB）；解析失败取 [default]。 */
    private fun colorOr(s: String?, default: Int): Int = runCatching { parseHexColor(s!!) }.getOrDefault(default)

    private fun parseHexColor(s: String): Int {
        val h = s.trim().removePrefix("#")
        // Non-hex text throws here, and colorOr turns that into its default.
        val v = h.toLong(16)
        // Six digits get full alpha, so "1FD1B8" becomes 0xFF1FD1B8. Other lengths keep their own
        // alpha bits, so "801FD1B8" keeps 0x80 as alpha.
        return if (h.length == 6) (v or 0xFF000000L).toInt() else v.toInt()
    }

    /**
     * Raised when the text is not a JSON object.
     */
    @Throws(JSONException::class)
    fun parse(json: String): AdConfig {
        val root = JSONObject(json)

        // ---- 广告列表 ----
        val list = ArrayList<Ad>()
        // A missing or non-array "ads" key leaves the list empty.
        root.optJSONArray("ads")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, but they still use up an index.
                val o = arr.optJSONObject(i) ?: continue
                val u = o.optString("u")
                val t = o.optString("t")
                // 必须 https 链接且有标题，否则丢弃这条。
                if (!u.startsWith("https://") || t.isBlank()) continue
                // The default id uses the raw array index, so the entry at index 3 becomes "r3"
                // even if earlier entries were dropped.
                list.add(
                    Ad(
                        id = o.optString("id", "r$i"),
                        title = t,
                        body = o.optString("b"),
                        cta = o.optString("c", "了解详情"),
                        url = u,
                        c1 = colorOr(o.optString("c1"), 0xFF1FD1B8.toInt()),
                        c2 = colorOr(o.optString("c2"), 0xFF7B3FF2.toInt()),
                    ),
                )
            }
        }

        // ---- 运营参数（缺省取静态默认）----
        val s = root.optJSONObject("settings")
        val defaults = AdSettings()
        // Interval keys are read in seconds and stored in milliseconds, so minIntervalSec 30
        // becomes 30000.
        val settings = if (s == null) defaults else AdSettings(
            enabled = s.optBoolean("enabled", defaults.enabled),
            preroll = s.optBoolean("preroll", defaults.preroll),
            pause = s.optBoolean("pause", defaults.pause),
            endroll = s.optBoolean("endroll", defaults.endroll),
            minIntervalMs = s.optLong("minIntervalSec", defaults.minIntervalMs / 1000) * 1000,
            pauseMinIntervalMs = s.optLong("pauseMinIntervalSec", defaults.pauseMinIntervalMs / 1000) * 1000,
            pauseDelayMs = s.optLong("pauseDelayMs", defaults.pauseDelayMs),
            dailyCap = s.optInt("dailyCap", defaults.dailyCap),
        ).clamped()  // 解析阶段就夹紧。

        // BUILTIN is used whenever no entry survived filtering.
        return AdConfig(ads = list.ifEmpty { BUILTIN }, settings = settings)
    }
}
