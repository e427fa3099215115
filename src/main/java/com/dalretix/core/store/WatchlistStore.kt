/*
 * Persists the watchlist as one SharedPreferences string of symbol|name|ordinal lines, with a
 * fixed fallback list.
 */
package com.dalretix.core.store

import android.content.SharedPreferences
import com.dalretix.core.model.Market
import com.dalretix.core.model.Ticker

object WatchlistStore {
    private const val KEY = "watchlist"

    fun load(p: SharedPreferences): List<Ticker> {
        val raw = p.getString(KEY, null) ?: return defaults()
        val parsed = raw.lines().filter { it.isNotBlank() }.mapNotNull { line ->
            val parts = line.split("|")
            // Lines with fewer than three fields are skipped.
            if (parts.size < 3) return@mapNotNull null
            // Market is stored by ordinal, so reordering Market remaps saved lines; a non-numeric
            // or out-of-range value such as 9 becomes CN.
            val mkt = parts[2].toIntOrNull()?.let { Market.entries.getOrNull(it) } ?: Market.CN
            Ticker(parts[0], parts[1], mkt)
        }
        // A missing key or no valid lines both yield defaults, so saving an empty list reloads as
        // defaults.
        return parsed.ifEmpty { defaults() }
    }

    fun save(p: SharedPreferences, list: List<Ticker>) {
        val raw = list.joinToString("\n") { "${it.symbol}|${it.name}|${it.market.ordinal}" }
        p.edit().putString(KEY, raw).apply()
    }

    fun defaults(): List<Ticker> = listOf(
        Ticker("sh600519", "贵州茅台", Market.CN),
        Ticker("BTCUSDT", "比特币", Market.CRYPTO),
        Ticker("hf_GC", "COMEX黄金", Market.FUTURES),
        Ticker("gb_aapl", "苹果", Market.US),
        Ticker("fx_seurusd", "欧元美元", Market.FOREX),
    )
}
