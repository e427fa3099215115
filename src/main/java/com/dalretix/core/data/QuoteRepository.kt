/*
 * Fetches quotes for a list of symbols on the IO dispatcher. It first asks an HTTP JSON gateway
 * whose base URL comes from shared preferences and falls back to SinaQuoteRepository when the
 * gateway yields nothing. tryGateway catches every exception and returns an empty map, so a blank
 * URL, a network error and bad JSON all lead to the fallback. Symbols without a positive price are
 * dropped rather than reported as zero.
 */
package com.dalretix.core.data

import android.content.Context
import com.dalretix.core.MarketConfig
import com.dalretix.core.model.Quote
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Tries the configured quote gateway first (see [K_GATEWAY]), otherwise fetches
 * directly from Sina. Both return [Map]<symbol, [Quote]> so callers don't care about the backend.
 *
 * Gateway URL lives in the same SharedPreferences file as the rest of the app's config
 * (see [K_GATEWAY]). Empty / unreachable => silent fallback to Sina.
 */
object QuoteRepository {
    const val K_GATEWAY = "gateway_url"
    const val DEFAULT_GATEWAY = "https://gateway.example"

    suspend fun fetch(ctx: Context, symbols: List<String>): Map<String, Quote> = withContext(Dispatchers.IO) {
        // An empty symbol list returns at once, without reading preferences or touching the
        // network.
        if (symbols.isEmpty()) return@withContext emptyMap()
        val sp = ctx.getSharedPreferences(MarketConfig.PREFS, Context.MODE_PRIVATE)
        // The default covers a missing key, and the elvis covers a null return.
        val gw = sp.getString(K_GATEWAY, DEFAULT_GATEWAY) ?: DEFAULT_GATEWAY
        val got = tryGateway(gw, symbols)
        // A partial gateway result is returned as is. The fallback runs only when no symbol parsed
        // at all.
        if (got.isNotEmpty()) return@withContext got
        SinaQuoteRepository.fetch(symbols)
    }

    internal fun tryGateway(base: String, symbols: List<String>): Map<String, Quote> {
        try {
            // Trailing slashes are trimmed, so "base/" and "base" both build "base/quotes". The
            // comma-joined list is encoded as one parameter, which sends the commas as %2C.
            val root = base.trim().trimEnd('/')
            if (root.isEmpty()) return emptyMap()
            val url = URL("$root/quotes?syms=" + URLEncoder.encode(symbols.joinToString(","), "UTF-8"))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 2500
                readTimeout = 4000
            }
            val body = conn.inputStream.bufferedReader().use(BufferedReader::readText)
            conn.disconnect()
            val o = JSONObject(body)
            // The expected shape is {"quotes": {SYM: {price, name, change, percent}}}. If the
            // "quotes" object is absent, the result is empty.
            val quotes = o.optJSONObject("quotes") ?: return emptyMap()
            val out = mutableMapOf<String, Quote>()
            quotes.keys().forEach { sym ->
                val q = quotes.optJSONObject(sym) ?: return@forEach
                val price = q.optDouble("price", 0.0)
                // A missing or non-positive price skips the symbol. Missing change and percent
                // default to 0.0, and a missing name defaults to the key.
                if (price <= 0.0) return@forEach
                out[sym] = Quote(
                    symbol = sym,
                    name = q.optString("name", sym),
                    price = price,
                    change = q.optDouble("change", 0.0),
                    percent = q.optDouble("percent", 0.0)
                )
            }
            return out
        } catch (e: Exception) {
            return emptyMap()
        }
    }
}
