/*
 * Keeps ad frequency state in plain fields, so each new instance starts from zero and empty.
 */
package com.pellevio.shell

/** 内存实现。 */
class MemoryAdStore : AdStore {
    override var lastMainAt = 0L
    override var lastPauseAt = 0L
    override var dayKey = ""
    override var dayCount = 0
    override var adFreeUntil = 0L
}
