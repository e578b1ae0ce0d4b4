/*
 * Declares the ad frequency state a store must read and persist: last show times, a day counter,
 * and the ad-free expiry.
 */
package com.pellevio.shell

/** 频控状态持久化接口。 */
interface AdStore {
    var lastMainAt: Long
    var lastPauseAt: Long

    var dayKey: String
    var dayCount: Int

    /** 去广告过期时间。 */
    var adFreeUntil: Long
}
