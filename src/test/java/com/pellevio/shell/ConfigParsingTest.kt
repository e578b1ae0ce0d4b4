/*
 * Tests the text parsers on hand-written input. AdConfigParser is checked for how it filters ads,
 * reads colours, clamps settings and falls back to built-ins. UpdateParser is checked for brand
 * lookup, the https-only link filter and version comparison. SdkKind.parseList is checked for how
 * it normalises and rejects vendor lists.
 */
package com.pellevio.shell

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigParsingTest {

    @Test
    fun adConfigKeepsHttpsAdsWithATitleAndReadsBothColourForms() {
        val cfg = AdConfigParser.parse("""{"ads":[
            {"t":"A","u":"https://a.example/","c1":"#102030","c2":"80FFFFFF"},
            {"t":"B","u":"http://b.example/"},
            {"t":" ","u":"https://c.example/"},
            {"t":"D","u":"https://d.example/","c1":"zz"}]}""")
        // B is dropped for using http and C for its blank title, so only A and D remain.
        assertEquals(listOf("A", "D"), cfg.ads.map { it.title })
        // A six-digit colour gets full alpha FF, while an eight-digit one is read as ARGB.
        assertEquals(0xFF102030.toInt(), cfg.ads[0].c1)
        assertEquals(0x80FFFFFF.toInt(), cfg.ads[0].c2)
        // D's unparseable c1 falls back to a fixed default colour.
        assertEquals(0xFF1FD1B8.toInt(), cfg.ads[1].c1)
        // D was the fourth entry (index 3) in the input, so its id follows the original position
        // rather than its place in the filtered list.
        assertEquals("r3", cfg.ads[1].id)
    }

    @Test
    fun adConfigClampsTheSettingsAndFallsBackToTheBuiltIns() {
        val cfg = AdConfigParser.parse("""{"ads":[{"t":"x","u":"ftp://x"}],"settings":{"enabled":false,
            "minIntervalSec":1,"pauseMinIntervalSec":99999,"pauseDelayMs":0,"dailyCap":500}}""")
        // With no https ad left, the parser keeps BUILTIN. Settings are clamped: 1 s rises to
        // 30000 ms, 99999 s falls to 1800000 ms, a 0 ms delay rises to 1500, and a cap of 500
        // falls to 100.
        assertEquals(AdConfigParser.BUILTIN, cfg.ads)
        assertEquals(AdSettings(enabled = false, minIntervalMs = 30_000, pauseMinIntervalMs = 1_800_000,
            pauseDelayMs = 1500, dailyCap = 100), cfg.settings)
        assertEquals(AdSettings(), AdConfigParser.parse("{}").settings)
        // Malformed JSON throws instead of returning defaults.
        assertThrows(JSONException::class.java) { AdConfigParser.parse("{broken") }
    }

    @Test
    fun updateKeepsTheBrandsHttpsLinksAndComparesVersions() {
        fun json(urls: String) = """{"versions":{"chiyan":{"versionCode":1201,"versionName":"1.2.1","urls":[$urls]}}}"""
        val info = UpdateParser.parse(json(""""http://x.example/a.apk","https://y.example/a.apk""""), "chiyan")!!
        assertEquals(listOf("https://y.example/a.apk"), info.urls)
        assertFalse(info.force)
        assertTrue(UpdateParser.isNewer(info, 1200))
        // isNewer needs a strictly higher versionCode: 1201 beats 1200 but not 1201, and a null
        // info is never newer.
        assertFalse(UpdateParser.isNewer(info, 1201))
        assertFalse(UpdateParser.isNewer(null, 0))
        assertNull(UpdateParser.parse(json(""""https://y.example/a.apk""""), "other"))
        // An unknown brand, or a brand with only http links, yields null.
        assertNull(UpdateParser.parse(json(""""http://x.example/a.apk""""), "chiyan"))
    }

    @Test
    fun sdkListIgnoresCaseAndDuplicatesAndRefusesFalseWithAVendor() {
        // Names are trimmed and matched without case, and duplicates are dropped in first-seen
        // order. "true" means TOPON alone, "false" means none, and false mixed with a vendor or an
        // unknown name throws.
        assertEquals(listOf(SdkKind.UNIAD, SdkKind.TOPON), SdkKind.parseList(" UniAD ,topon,uniad"))
        assertEquals(listOf(SdkKind.TOPON), SdkKind.parseList("true"))
        assertEquals(emptyList<SdkKind>(), SdkKind.parseList("false,false"))
        assertEquals(emptyList<SdkKind>(), SdkKind.parseList(null))
        assertThrows(IllegalArgumentException::class.java) { SdkKind.parseList("topon,false") }
        assertThrows(IllegalArgumentException::class.java) { SdkKind.parseList("admob") }
    }
}
