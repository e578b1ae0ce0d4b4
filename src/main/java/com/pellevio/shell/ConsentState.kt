package com.pellevio.shell

/**
 * 隐私同意状态机。
 *
 * - [undecided] = 尚未做选择。
 * - [agreed]    = 已同意。
 *
 * 持久化走 [ConsentStore] 接口。
 */
class ConsentState(private val store: ConsentStore) {

    /**
     * Stored 0 is undecided and 1 agreed; 2, declined, makes both flags false.
     */
    val undecided: Boolean get() = store.value == 0
    val agreed: Boolean get() = store.value == 1

    /** 用户同意：记录为同意。 */
    fun agree() { store.value = 1 }

    /** 用户不同意：记录为拒绝。 */
    fun decline() { store.value = 2 }

    /**
     * 第三方 SDK 是否允许被初始化。**双重门禁**：必须 build 开了总开关 [sdkBuild] **且** 用户已同意。
     * 任一不满足 = 拒绝初始化。
     */
    fun mayInitSdk(sdkBuild: Boolean): Boolean = sdkBuild && agreed
}
