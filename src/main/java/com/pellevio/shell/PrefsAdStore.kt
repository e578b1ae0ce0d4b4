/*
 * Stores each ad frequency field under its own SharedPreferences key, reading on every get and
 * writing on every set.
 */
package com.pellevio.shell

import android.content.SharedPreferences

/** SharedPreferences 实现。 */
class PrefsAdStore(private val p: SharedPreferences) : AdStore {
    override var lastMainAt: Long
        get() = p.getLong("lm", 0); set(v) { p.edit().putLong("lm", v).apply() }
    override var lastPauseAt: Long
        get() = p.getLong("lp", 0); set(v) { p.edit().putLong("lp", v).apply() }
    override var dayKey: String
        get() = p.getString("dk", "") ?: ""; set(v) { p.edit().putString("dk", v).apply() }
    override var dayCount: Int
        get() = p.getInt("dc", 0); set(v) { p.edit().putInt("dc", v).apply() }
    override var adFreeUntil: Long
        get() = p.getLong("af", 0); set(v) { p.edit().putLong("af", v).apply() }
}
