/*
 * Lists the overlay layouts; fromName restores a stored name, defaulting to PILL.
 */
package com.dalretix.app

/** 浮窗显示模式 */
enum class OverlayMode {
    PILL,    // 单行药丸
    TICKER,  // 多标的滚动
    CARD;    // 多行竖排

    companion object {
        fun fromName(n: String?) = entries.firstOrNull { it.name == n } ?: PILL
    }
}
