/*
 * Runs tasks after a delay on the thread of an Android Handler.
 */
package com.pellevio.shell

import android.os.Handler

/** [Scheduler] 的 Android 实现。 */
class HandlerScheduler(private val h: Handler) : Scheduler {
    override fun postDelayed(ms: Long, r: Runnable): Cancelable {
        h.postDelayed(r, ms)
        return object : Cancelable {
            // removeCallbacks drops every pending post of this same Runnable instance, not just
            // this one.
            override fun cancel() = h.removeCallbacks(r)
        }
    }
}
