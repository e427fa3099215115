package com.dalretix.tv

/**
 * TV 焦点/按键层占位,PHASE 标记当前阶段。
 */
object TvFocusModifiers {
    const val PHASE = 1
}
