package com.pellevio.shell

/** 配置整体：广告列表 + 运营参数。 */
data class AdConfig(val ads: List<Ad>, val settings: AdSettings)
