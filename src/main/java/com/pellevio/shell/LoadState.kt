package com.pellevio.shell

/** 单机位拉取状态。 */
enum class LoadState { IDLE, LOADING, READY, FAILED }
