package com.dalretix.app

/** 暗黑 + 高对比配色 */
object Palette {
    /**
     * ARGB with alpha FF; toInt() keeps the bits, giving negative Ints.
     */
    const val BG = 0xFF0F172A.toInt()       // 药丸背景 slate-900
    const val GREEN = 0xFF10B981.toInt()    // 上涨
    const val RED = 0xFFF43F5E.toInt()      // 下跌
    const val FLAT = 0xFF94A3B8.toInt()     // 平盘
}
