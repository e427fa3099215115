/*
 * Keeps per-symbol target prices in one preference string. setAlert and clearAlert each load the
 * whole map, change one entry and save it all back.
 */
package com.dalretix.app

import android.content.SharedPreferences

/**
 * 到价提醒：symbol → 目标价。纯存取，不做触发判定。
 * 存成一行一条 "SYMBOL=price" 的文本。
 */
object PriceAlertStore {
    private const val KEY = "price_alerts"

    fun load(p: SharedPreferences): Map<String, Double> {
        val raw = p.getString(KEY, null) ?: return emptyMap()
        // If a symbol appears on more than one line, the last line's value wins, because toMap
        // overwrites earlier entries.
        return raw.lines()
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val i = line.indexOf('=')
                // An index of 0 or less drops lines with no '=' or with nothing before it, such as
                // "=5". A line like "X=abc" is dropped because its price does not parse. " X =
                // 1.5" yields X to 1.5.
                if (i <= 0) null
                else line.substring(0, i).trim().let { k ->
                    line.substring(i + 1).trim().toDoubleOrNull()?.let { k to it }
                }
            }
            .toMap()
    }

    fun save(p: SharedPreferences, map: Map<String, Double>) {
        // An empty map saves an empty string, which loads back as an empty map.
        val raw = map.entries.joinToString("\n") { "${it.key}=${it.value}" }
        p.edit().putString(KEY, raw).apply()
    }

    /** 设置/更新某 symbol 的到价提醒 */
    fun setAlert(p: SharedPreferences, symbol: String, target: Double) {
        val m = load(p).toMutableMap()
        m[symbol] = target
        save(p, m)
    }

    /** 清除某 symbol 的提醒 */
    fun clearAlert(p: SharedPreferences, symbol: String) {
        val m = load(p).toMutableMap()
        m.remove(symbol)
        save(p, m)
    }
}
