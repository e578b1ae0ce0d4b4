package com.pellevio.shell

import android.app.Activity

/**
 * uni-ad provider factory for the interstitial-only build.
 * Returns null when any of the ids is blank.
 */
object UniAdFactory {
    fun create(
        activity: Activity,
        appId: String,
        appKey: String,
        placementId: String,
        debug: Boolean
    ): AdProvider? {
        // Blank ids return null before the provider is built, so its init never runs with blank
        // ids and no load starts.
        if (appId.isBlank() || appKey.isBlank() || placementId.isBlank()) return null
        return UniAdProvider(activity, appId, appKey, placementId, debug)
    }
}
