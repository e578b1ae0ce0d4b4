/*
 * Holds parsed update metadata and the download URL list for one brand.
 */
package com.pellevio.shell

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val force: Boolean,
    val urls: List<String>,
)
