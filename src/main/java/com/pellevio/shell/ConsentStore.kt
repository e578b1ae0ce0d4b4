package com.pellevio.shell

/** 同意状态持久化接口。0=未决定 1=已同意 2=已拒绝 */
interface ConsentStore {
    /**
     * Holds 0 undecided, 1 agreed, 2 declined; other values read as neither undecided nor agreed.
     */
    var value: Int
}
