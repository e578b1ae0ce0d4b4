package com.pellevio.shell

import java.util.Locale

/**
 * Which ad SDK a build ships. Parsed **case-insensitively** from the `adsSdk` setting
 * (empty / `none` / `false` → [NONE]).
 */
enum class SdkKind(
    /** Human-readable vendor label, joined by [vendorLabels]. */
    val vendorLabel: String,
) {
    NONE(""),

    TOPON("TopOn/Taku 及其合作广告平台"),

    UNIAD("DCloud uni-ad 聚合 SDK 及其接入的广告渠道 SDK（章鱼、倍孜、泛连、华夏乐游、旺脉、美数）"),

    ;

    companion object {
        /**
         * Parses a single `adsSdk` token into an SDK kind.
         * - null, `""`, `none` or `false` → [NONE]
         * - `"TopOn"` / `true` → [TOPON]
         * - `"uniAD"` / `"uniad"` → [UNIAD]
         * - anything else throws
         */
        fun parse(v: String?): SdkKind {
            // A null setting maps to NONE before trimming; the original text, not the lowercased
            // one, goes into the error message.
            val s = v?.trim()?.lowercase(Locale.ROOT) ?: return NONE
            return when {
                // The empty token is handled here for direct callers; parseList drops empty tokens
                // before they reach parse.
                s.isEmpty() || s == "none" || s == "false" -> NONE
                // "true" selects TopOn, so a boolean-style setting keeps working as an on switch.
                s == "topon" || s == "true" -> TOPON
                s == "uniad" -> UNIAD
                else -> throw IllegalArgumentException("unknown adsSdk '$v'")
            }
        }

        /**
         * Parses the possibly-comma-separated `adsSdk` setting into distinct SDK kinds, dropping [NONE].
         * Empty tokens are ignored. Mixing a none-sentinel with SDK kinds (e.g. "topon,false") throws.
         */
        fun parseList(v: String?): List<SdkKind> {
            // A null setting becomes an empty list; ",, " also yields an empty list because blank
            // tokens are filtered.
            val parsed = (v ?: "").split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { parse(it) }
            if (parsed.any { it == NONE }) {
                // "false,false" is accepted and yields an empty list, but "topon,none" throws.
                require(parsed.all { it == NONE }) {
                    "adsSdk '$v': false 不能和其它 SDK 混写"
                }
            }
            // Duplicates collapse in first-seen order: "uniad,topon,uniad" gives [UNIAD, TOPON].
            return parsed.filter { it != NONE }.distinct()
        }

        /** Vendor labels joined with "；". */
        fun vendorLabels(kinds: List<SdkKind>): String = kinds.joinToString("；") { it.vendorLabel }
    }
}
