/*
 * Holds the overlay's settings and maps a price change to an up, down or flat color according to
 * the chosen color scheme. The companion's load reads each field from SharedPreferences under a
 * private key, using the same defaults as the constructor. It also corrects out-of-range stored
 * values. Its save writes every field back under the same keys, so a key renamed in one must be
 * renamed in the other.
 */
package com.dalretix.app

import android.content.SharedPreferences
import com.dalretix.core.ColorScheme

/**
 * 半透明浮窗的可调配置：显示模式 / 字号 / 透明度 / 圆角 / 涨跌配色。
 * 持久化到 SharedPreferences。
 */
data class OverlayConfig(
    val mode: OverlayMode = OverlayMode.PILL,
    val fontSp: Int = 14,
    val opacity: Int = 80,        // 0..100，背景透明度
    val radiusDp: Int = 16,        // 0 直角 .. 40 全圆
    val colorScheme: ColorScheme = ColorScheme.WEST,
    val refreshSec: Int = 3,       // 刷新间隔：1/3/10/30 秒
    val edgeHide: Boolean = true,  // 贴边半隐
    val cardRows: Int = 4,         // 卡片模式显示多少行
) {
    /** 上涨 / 下跌 对应颜色（按方案映射） */
    fun upColor(): Int = if (colorScheme == ColorScheme.WEST) Palette.GREEN else Palette.RED
    /**
     * Under WEST a fall is red and otherwise green, so up and down never share a color.
     */
    fun downColor(): Int = if (colorScheme == ColorScheme.WEST) Palette.RED else Palette.GREEN
    /**
     * The sign decides: 0.5 gives upColor and -0.5 gives downColor. Exactly 0 gives FLAT, and so
     * does NaN, since both comparisons are false for it.
     */
    fun colorFor(change: Double): Int =
        when { change > 0 -> upColor(); change < 0 -> downColor(); else -> Palette.FLAT }

    companion object {
        /**
         * Public, unlike the keys below.
         */
        const val PREFS = "dalretix_prefs"
        private const val K_MODE = "cfg_mode"
        private const val K_FONT = "cfg_font_sp"
        private const val K_OPACITY = "cfg_opacity"
        private const val K_RADIUS = "cfg_radius_dp"
        private const val K_SCHEME = "cfg_color_scheme"
        private const val K_REFRESH = "cfg_refresh_sec"
        private const val K_EDGE = "cfg_edge_hide"
        private const val K_ROWS = "cfg_card_rows"

        /**
         * The constructor does no checking, so only load enforces ranges. A stored font of 30
         * becomes 24, a refresh of 5 falls back to 3 and 1 row becomes 2. Unknown mode or scheme
         * names fall back through fromName.
         */
        fun load(p: SharedPreferences): OverlayConfig = OverlayConfig(
            mode = OverlayMode.fromName(p.getString(K_MODE, OverlayMode.PILL.name)),
            fontSp = p.getInt(K_FONT, 14).coerceIn(10, 24),
            opacity = p.getInt(K_OPACITY, 80).coerceIn(0, 100),
            radiusDp = p.getInt(K_RADIUS, 16).coerceIn(0, 40),
            colorScheme = ColorScheme.fromName(p.getString(K_SCHEME, ColorScheme.WEST.name)),
            refreshSec = p.getInt(K_REFRESH, 3).let { if (it in listOf(1, 3, 10, 30)) it else 3 },
            edgeHide = p.getBoolean(K_EDGE, true),
            cardRows = p.getInt(K_ROWS, 4).coerceIn(2, 8),
        )

        /**
         * Values are written as given; any out-of-range value is corrected on the next load.
         */
        fun save(p: SharedPreferences, c: OverlayConfig) {
            p.edit()
                .putString(K_MODE, c.mode.name)
                .putInt(K_FONT, c.fontSp)
                .putInt(K_OPACITY, c.opacity)
                .putInt(K_RADIUS, c.radiusDp)
                .putString(K_SCHEME, c.colorScheme.name)
                .putInt(K_REFRESH, c.refreshSec)
                .putBoolean(K_EDGE, c.edgeHide)
                .putInt(K_ROWS, c.cardRows)
                .apply()
        }
    }
}
