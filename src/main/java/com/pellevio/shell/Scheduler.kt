/*
 * Abstracts delayed execution; postDelayed returns a handle that can cancel the task.
 */
package com.pellevio.shell

/** 调度接口。 */
interface Scheduler {
    fun postDelayed(ms: Long, r: Runnable): Cancelable
}
