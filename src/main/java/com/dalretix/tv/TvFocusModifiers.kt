package com.dalretix.tv

/**
 * TV 焦点/按键层占位。
 */
object TvFocusModifiers
