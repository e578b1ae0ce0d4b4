/*
 * The handle returned by Scheduler.postDelayed; cancel withdraws the pending task.
 */
package com.pellevio.shell

/** 可取消的调度句柄。 */
interface Cancelable {
    fun cancel()
}
