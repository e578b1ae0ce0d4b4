/*
 * Turns an update manifest's JSON into an UpdateInfo for one brand, looking under versions and
 * then the brand id; isNewer then compares the result with the installed versionCode and treats
 * null as no update.
 */
package com.pellevio.shell

import org.json.JSONException
import org.json.JSONObject

object UpdateParser {

    /**
     * Only malformed JSON throws; absent sections return null instead.
     */
    @Throws(JSONException::class)
    fun parse(json: String, brandId: String): UpdateInfo? {
        val root = JSONObject(json)
        val versions = root.optJSONObject("versions") ?: return null
        val brand = versions.optJSONObject(brandId) ?: return null
        val urlsArray = brand.optJSONArray("urls") ?: return null

        val allUrls = (0 until urlsArray.length()).map { urlsArray.optString(it) }
        val httpsUrls = allUrls.filter { it.startsWith("https://") }
        if (httpsUrls.isEmpty()) return null

        return UpdateInfo(
            versionCode = brand.optInt("versionCode", 0),
            versionName = brand.optString("versionName"),
            notes = brand.optString("notes"),
            force = brand.optBoolean("force", false),
            urls = httpsUrls,
        )
    }

    fun isNewer(info: UpdateInfo?, currentCode: Int): Boolean =
        info != null && info.versionCode > currentCode
}
