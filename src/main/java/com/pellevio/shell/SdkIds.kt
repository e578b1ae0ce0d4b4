package com.pellevio.shell

/** 某个 SDK 的应用凭据与代码位。 */
data class SdkIds(val appId: String, val appKey: String, val placementId: String)
