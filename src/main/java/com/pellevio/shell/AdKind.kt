package com.pellevio.shell

/** 广告落位：片头 / 暂停 / 片尾。 */
enum class AdKind { PREROLL, PAUSE, ENDROLL }
