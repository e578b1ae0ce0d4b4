package com.pellevio.shell

/** Callback for ad show result. */
interface ShowCallback {
    /**
     * Fired on the main thread after the ad appears; onClosed or onFailed follows at most once per
     * show.
     */
    fun onShown()
    fun onClosed()
    fun onFailed(reason: String)
}
