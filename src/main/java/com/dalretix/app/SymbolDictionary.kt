package com.dalretix.app

import com.dalretix.core.model.Market

/**
 * 内置代码表：名称 / 代码 → 标的。只收常用的几个，查不到时 MainActivity 按代码规则推断。
 */
object SymbolDictionary {
    data class Entry(val code: String, val name: String, val market: Market)

    private val entries = listOf(
        Entry("sh600519", "贵州茅台", Market.CN),
        Entry("sh000001", "上证指数", Market.CN),
        Entry("BTCUSDT", "比特币", Market.CRYPTO),
        Entry("hf_GC", "COMEX黄金", Market.FUTURES),
        Entry("gb_aapl", "苹果", Market.US),
        Entry("fx_seurusd", "欧元美元", Market.FOREX),
        Entry("fx_susdcny", "美元人民币", Market.FOREX),
        Entry("rt_hk00700", "腾讯控股", Market.HK),
        Entry("gb_\$ixic", "纳斯达克指数", Market.INDEX),
    )

    /**
     * Case-insensitive: an exact code or name wins over one that only contains the query, so
     * "btcusdt" finds 比特币 and "腾讯" finds 腾讯控股. A blank query or no match gives null.
     */
    fun best(query: String): Entry? {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return null
        return entries.firstOrNull { it.code.lowercase() == q || it.name.lowercase() == q }
            ?: entries.firstOrNull { q in it.code.lowercase() || q in it.name.lowercase() }
    }
}
