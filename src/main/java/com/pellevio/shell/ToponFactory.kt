package com.pellevio.shell

import android.app.Activity

/**
 * TopOn provider factory; this build ships no TopOn implementation.
 */
object ToponFactory {
    /**
     * Always returns null.
     */
    fun create(
        activity: Activity, appId: String, appKey: String,
        placementId: String, debug: Boolean, testMode: Boolean
    ): AdProvider? = null
}
