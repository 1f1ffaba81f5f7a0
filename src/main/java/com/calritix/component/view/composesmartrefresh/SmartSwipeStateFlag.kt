package com.calritix.component.view.composesmartrefresh

/**
 * Phase of the header (refresh) or footer (load more) of a [SmartSwipeRefresh].
 */
enum class SmartSwipeStateFlag {
    /** 未拖动 */
    IDLE,
    /** 拖动中，未到触发距离 */
    TIPS_DOWN,
    /** 拖动中，松手即触发 */
    TIPS_RELEASE,
    /** 正在刷新/加载 */
    REFRESHING,
    /** 刷新/加载成功 */
    SUCCESS,
    /** 刷新/加载失败 */
    ERROR
}
