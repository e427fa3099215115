package com.dalretix.core.data

import com.dalretix.core.model.Quote
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches real-time quotes from Sina Finance (hq.sinajs.cn).
 *
 * Several symbols are requested in one `list=` query. Responses are GBK-encoded lines like:
 *   var hq_str_sh600519="name,open,prevClose,now,high,low,...";
 */
object SinaQuoteRepository {

    private const val HOST = "https://hq.sinajs.cn/list="

    /** Map of symbol -> Quote. Symbols that fail to parse are omitted. */
    suspend fun fetch(symbols: List<String>): Map<String, Quote> = withContext(Dispatchers.IO) {
        if (symbols.isEmpty()) return@withContext emptyMap()
        try {
            // Sina's list= accepts comma-separated symbols as a single query string.
            val q = symbols.joinToString(",") { URLEncoder.encode(it, "UTF-8") }
            val url = URL("$HOST$q")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Referer", "https://finance.sina.com.cn")
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) DalreTix/0.1")
                connectTimeout = 5000
                readTimeout = 5000
            }
            val body = conn.inputStream.readBytes().toString(Charset.forName("GBK"))
            conn.disconnect()
            parse(body)
        } catch (e: Exception) {
            // Network, HTTP and decoding failures all collapse to an empty map, the same result as
            // no symbols parsing.
            emptyMap()
        }
    }

    /**
     * Each line: `var hq_str_<sym>="f1,f2,...";`. Layout per asset class.
     * We extract symbol key, name, last price and change.
     */
    internal fun parse(body: String): Map<String, Quote> {
        // Keeps entries in response line order.
        val out = LinkedHashMap<String, Quote>()
        for (line in body.lines()) {
            val eq = line.indexOf('=')
            if (eq < 0) continue
            // The key is the symbol as echoed in the response, not the caller's input string, so
            // map lookups depend on Sina returning the same spelling.
            val sym = line.substring(0, eq).removePrefix("var hq_str_").trim()
            val raw = line.substring(eq + 1).trim()
                .removePrefix("\"").removeSuffix("\";").removeSuffix("\"")
            if (raw.isBlank() || raw.contains("FAILED")) continue
            val f = raw.split(",").map { it.trim() }
            // Lines with fewer than 4 fields are dropped before any parser runs, which keeps
            // parseCN's index 3 reachable.
            if (f.size < 4) continue
            val q = when {
                sym.startsWith("gb_") -> parseUS(sym, f)      // US
                sym.startsWith("rt_hk") || sym.startsWith("hk") -> parseHK(sym, f)
                sym.startsWith("hf_") -> parseHF(sym, f)      // futures
                else -> parseCN(sym, f)                       // A-share / index (sh/sz)
            }
            // Quotes with a zero or negative price are left out rather than shown.
            if (q != null && q.price > 0) out[sym] = q
        }
        return out
    }

    // A-share / index: name,open,prevClose,now,high,low,buy,sell,vol,amt,...
    private fun parseCN(sym: String, f: List<String>): Quote? {
        val name = f.getOrNull(0)?.takeIf { it.isNotBlank() } ?: return null
        val prevClose = f.getOrNull(2)?.toDoubleOrNull() ?: return null
        val now = f.getOrNull(3)?.toDoubleOrNull() ?: return null
        // A non-positive prevClose reports no change instead of dividing by zero.
        val change = if (prevClose > 0) now - prevClose else 0.0
        val pct = if (prevClose > 0) change / prevClose * 100 else 0.0
        return Quote(sym, name, now, round2(change), round2(pct))
    }

    // HK stock: [1]=name (falls back to [0]), [6]=price, [7]=change, [8]=percent
    private fun parseHK(sym: String, f: List<String>): Quote? {
        val name = f.getOrNull(1)?.takeIf { it.isNotBlank() } ?: f.getOrNull(0) ?: return null
        val now = f.getOrNull(6)?.toDoubleOrNull() ?: return null
        val change = f.getOrNull(7)?.toDoubleOrNull() ?: 0.0
        val pct = f.getOrNull(8)?.toDoubleOrNull() ?: 0.0
        return Quote(sym, name, now, round2(change), round2(pct))
    }

    // Futures (hf_): [0]=last price, [7]=prevClose, [13]=name (falls back to the symbol)
    private fun parseHF(sym: String, f: List<String>): Quote? {
        val now = f.getOrNull(0)?.toDoubleOrNull() ?: return null
        val prevClose = f.getOrNull(7)?.toDoubleOrNull() ?: 0.0
        val name = f.getOrNull(13)?.takeIf { it.isNotBlank() } ?: sym
        val change = if (prevClose > 0) now - prevClose else 0.0
        val pct = if (prevClose > 0) change / prevClose * 100 else 0.0
        return Quote(sym, name, now, round2(change), round2(pct))
    }

    // US: [0]=name, [1]=price, [2]=percent change (may carry '%'), [4]=absolute change
    private fun parseUS(sym: String, f: List<String>): Quote? {
        val name = f.getOrNull(0)?.takeIf { it.isNotBlank() } ?: return null
        val now = f.getOrNull(1)?.toDoubleOrNull() ?: return null
        val pctRaw = f.getOrNull(2)?.replace("%", "")?.toDoubleOrNull() ?: 0.0
        // without an absolute change column, derive it from the percent change
        val change = f.getOrNull(4)?.toDoubleOrNull() ?: if (pctRaw != 0.0) now - now / (1 + pctRaw / 100) else 0.0
        return Quote(sym, name, now, round2(change), round2(pctRaw))
    }

    /**
     * Math.round rounds half up at the second decimal, so 12.345 becomes 12.35 and 12.3449 becomes
     * 12.34.
     */
    private fun round2(v: Double) = Math.round(v * 100) / 100.0
}
