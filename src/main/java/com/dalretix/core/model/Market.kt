/*
 * Enumerates ticker markets, each carrying a display label string.
 */
package com.dalretix.core.model

enum class Market(val label: String) {
    CN("A股"), HK("港股"), US("美股"),
    FUTURES("期货/贵金属"), CRYPTO("加密货币"), FOREX("外汇"), INDEX("全球指数")
}
