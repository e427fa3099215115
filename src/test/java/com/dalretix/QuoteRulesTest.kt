/*
 * Checks how quotes are read from two sources: the gateway's JSON answer through
 * QuoteRepository.tryGateway, and quote response lines through SinaQuoteRepository.parse. Both
 * return a map from symbol to Quote, and each test compares name, price, change and percent. The
 * gateway test depends on a running gateway whose prices file it rewrites midway, so later calls
 * see new prices. It also starts a second loopback server that answers with HTML.
 */
package com.dalretix

import com.dalretix.core.data.QuoteRepository
import com.dalretix.core.data.SinaQuoteRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the quotes rest on: the gateway's answer and Sina's response lines. */
@RunWith(RobolectricTestRunner::class)
class QuoteRulesTest {
    /**
     * A Host is built only for its setup; the URL is then read from its companion.
     */
    private val url = Host().let { Host.gatewayUrl }

    /**
     * Flattens one quote into a list so a single assertEquals checks all four fields; getValue
     * throws if the symbol is absent.
     */
    private fun quote(m: Map<String, com.dalretix.core.model.Quote>, s: String) = m.getValue(s).let { listOf(it.name, it.price, it.change, it.percent) }

    @Test fun gatewayAnswerIsReadOrGivenUpForTheFallback() {
        // The trailing slash must still reach the endpoint. 1700 with change 20 means a previous
        // close of 1680, and 20/1680*100 = 1.1905.
        val got = QuoteRepository.tryGateway("$url/", listOf("sh600519", "BTCUSDT"))
        assertEquals(listOf("贵州茅台", 1700.0, 20.0, 1.1905), quote(got, "sh600519"))
        assertEquals(setOf("sh600519", "BTCUSDT"), got.keys)
        assertEquals(emptyMap<String, Any>(), QuoteRepository.tryGateway("  ", listOf("sh600519")))
        assertEquals(emptyMap<String, Any>(), QuoteRepository.tryGateway(url, listOf("nosuch")))
        Host.prices.writeText("A,a,0,1\nB,b,-3,1\nC,c,2,1\n")
        // The test expects A (price 0) and B (price -3) to be dropped, leaving only C.
        assertEquals(setOf("C"), QuoteRepository.tryGateway(url, listOf("A", "B", "C")).keys)
        // Port 0 takes any free loopback port, and the 200 status means an unparsable body alone
        // must give the empty map.
        val bad = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        bad.createContext("/") { ex ->
            val body = "<html>not json</html>".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        bad.start()
        try {
            assertEquals(emptyMap<String, Any>(), QuoteRepository.tryGateway("http://127.0.0.1:${bad.address.port}", listOf("C")))
        } finally {
            // Runs in finally so the server stops even when the assertion fails.
            bad.stop(0)
        }
    }

    @Test fun sinaLinesParsePerMarketAndBadOnesAreSkipped() {
        val got = SinaQuoteRepository.parse(
            """
            var hq_str_sh600519="贵州茅台,1690.00,1680.00,1700.00,1710.00,1685.00";
            var hq_str_sz000002="万科A,0,0,5.00";
            var hq_str_rt_hk00700="TENCENT,腾讯控股,300,298,305,297,302.4,4.4,1.476";
            var hq_str_gb_aapl="苹果,190.50,1.33,2024-01-01 10:00:00,2.50";
            var hq_str_gb_msft="微软,101.33,1.33%,x";
            var hq_str_hf_GC="2400.5,,2399,2401,2410,2390,10:00:00,2390.5,2395,0,0,0,2024-01-01,纽约黄金";
            var hq_str_sh000001="FAILED";
            var hq_str_sh000002="a,b";
            var hq_str_sh000003="";
            var hq_str_sh000004="零价,1,1,0";
            """.trimIndent(),
        )
        // Keys keep input order; the FAILED, two-field, empty and zero-price lines are all absent.
        assertEquals(listOf("sh600519", "sz000002", "rt_hk00700", "gb_aapl", "gb_msft", "hf_GC"), got.keys.toList())
        assertEquals(listOf("贵州茅台", 1700.0, 20.0, 1.19), quote(got, "sh600519"))
        // With a previous close of 0, change and percent come out as 0.
        assertEquals(listOf("万科A", 5.0, 0.0, 0.0), quote(got, "sz000002"))
        // This market puts the name second, the price at index 6 and the change and percent at 7
        // and 8; 1.476 rounds to 1.48.
        assertEquals(listOf("腾讯控股", 302.4, 4.4, 1.48), quote(got, "rt_hk00700"))
        assertEquals(listOf("苹果", 190.5, 2.5, 1.33), quote(got, "gb_aapl"))
        // The percent sign is stripped and the change is derived: 101.33 − 101.33/1.0133 = 1.33.
        assertEquals(listOf("微软", 101.33, 1.33, 1.33), quote(got, "gb_msft"))
        // Price is field 0, previous close field 7 (2390.5) and the name the last field:
        // 10/2390.5*100 ≈ 0.42.
        assertEquals(listOf("纽约黄金", 2400.5, 10.0, 0.42), quote(got, "hf_GC"))
    }
}
