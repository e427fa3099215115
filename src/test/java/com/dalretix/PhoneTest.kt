/*
 * Exercises MainActivity as a user would. It covers opening the screen with saved settings, quote
 * rows from the prices file and adding symbols by dictionary or code rules. It also covers
 * reordering by drag, price alerts through the bell dialog, the settings controls and the overlay
 * toggle. Each test builds a fresh Host, which rewrites the default prices. Results are read from
 * widgets, toasts, dialogs, started intents and the saved preferences.
 */
package com.dalretix

import android.Manifest
import android.content.DialogInterface
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalretix.app.MainActivity
import com.dalretix.app.OverlayConfig
import com.dalretix.app.OverlayMode
import com.dalretix.app.OverlayRunner
import com.dalretix.app.PriceAlertStore
import com.dalretix.app.R
import com.dalretix.core.ColorScheme
import com.dalretix.core.model.Market
import com.dalretix.core.store.WatchlistStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The phone screen's jobs, run through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private lateinit var host: Host

    @Before fun setUp() {
        // The flag is static; leaving it true would make settings changes send RELOAD, as
        // studioSavesEachControlAndReloadsOnlyARunningOverlay shows.
        OverlayRunner.isRunning = false
        host = Host()
    }

    /**
     * Gives the new screen 300 ms of main-looper time before any check runs.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { host.idle(300) }

    /**
     * Returns only the rows the RecyclerView has laid out as children, in on-screen order.
     */
    private fun rows(a: MainActivity): List<View> = a.findViewById<RecyclerView>(R.id.watchlistRecycler).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Enters the text and taps add; the idle lets the resulting toast and any started work settle.
     */
    private fun MainActivity.add(text: String) {
        findViewById<EditText>(R.id.symbolInput).setText(text)
        findViewById<Button>(R.id.addBtn).performClick()
        host.idle()
    }

    /**
     * The alert dialog's price field is its first EditText.
     */
    private fun editIn(d: AlertDialog): EditText = Host.views(d.window!!.decorView).filterIsInstance<EditText>().first()

    private fun symbols() = WatchlistStore.load(host.prefs).map { it.symbol }

    @Test fun screenOpensWithDefaultsAndSavedStudio() {
        // The positional values are card mode, 18 sp, 55 %, 8 dp, EAST, 10 s and edge hide off;
        // the checks below find each of them in the controls.
        OverlayConfig.save(host.prefs, OverlayConfig(OverlayMode.CARD, 18, 55, 8, ColorScheme.EAST, 10, false))
        val a = open()
        // A row's first text is its name; these five are what a fresh watchlist holds.
        assertEquals(listOf("贵州茅台", "比特币", "COMEX黄金", "苹果", "欧元美元"), rows(a).map { Host.texts(it)[0] })
        assertEquals("浮窗未开启", a.text(R.id.statusText))
        assertEquals("开启浮窗", a.text(R.id.toggleBtn))
        assertTrue(a.findViewById<RadioButton>(R.id.rbCard).isChecked)
        assertTrue(a.findViewById<RadioButton>(R.id.rbR10).isChecked)
        assertFalse(a.findViewById<SwitchCompat>(R.id.edgeSwitch).isChecked)
        assertEquals("红涨绿跌", a.text(R.id.schemeBtn))
        // The font bar is offset by 10, so 18 sp sits at progress 8.
        assertEquals(8, a.findViewById<SeekBar>(R.id.fontSeek).progress)
        assertEquals(listOf("18sp", "55%", "8dp"), listOf(R.id.fontLabel, R.id.opacityLabel, R.id.radiusLabel).map { a.text(it) })
    }

    @Test fun rowsShowGatewayQuotesInSchemeColoursAndRefresh() {
        val a = open()
        // A row's third text is its price, once the first quotes have arrived.
        assertTrue(host.waitFor { Host.texts(rows(a)[0])[2] == "1700.00" })
        val price = { i: Int -> rows(a)[i].findViewById<TextView>(R.id.rowPrice) }
        val pct = { i: Int -> rows(a)[i].findViewById<TextView>(R.id.rowPct) }
        assertEquals("+1.19%", pct(0).text.toString())
        assertEquals("-1.52%", pct(1).text.toString())
        assertEquals("0.00%", pct(2).text.toString())
        // The default scheme uses three distinct colours: one for a rise, one for a fall and one
        // for no change.
        assertEquals(listOf(0xFF10B981.toInt(), 0xFFF43F5E.toInt(), 0xFF94A3B8.toInt()), (0..2).map { pct(it).currentTextColor })
        a.findViewById<Button>(R.id.schemeBtn).performClick()
        host.idle()
        // After the scheme switch, the rising price takes the colour the falling row had.
        assertEquals(0xFFF43F5E.toInt(), price(0).currentTextColor)
        // the next round (refreshSec 3) shows an edited price
        Host.prices.writeText(Host.DEFAULT_PRICES.replace("1700,", "1722.5,"))
        // waitFor allows up to 10 s, which covers a refresh round that fetches the edited file.
        assertTrue(host.waitFor { price(0).text == "1722.50" })
    }

    @Test fun addSymbolByDictionaryOrInferenceWithToasts() {
        val a = open()
        val input = a.findViewById<EditText>(R.id.symbolInput)
        // 腾讯 is matched by containment in the dictionary name 腾讯控股.
        a.add("腾讯")
        assertEquals("已添加 腾讯控股", ShadowToast.getTextOfLatestToast())
        a.add("腾讯")
        assertEquals("腾讯控股 已在自选中", ShadowToast.getTextOfLatestToast())
        // The input is cleared after a duplicate as it is after an add, but not after a miss (see
        // zzz below).
        assertEquals("", input.text.toString())
        a.add("茅台")
        assertEquals("贵州茅台 已在自选中", ShadowToast.getTextOfLatestToast())
        // Six digits not found in the dictionary get the sh prefix, so 600000 becomes sh600000.
        a.add("600000")
        assertEquals("已添加 sh600000", ShadowToast.getTextOfLatestToast())
        a.add("zzz")
        assertEquals("未找到 zzz", ShadowToast.getTextOfLatestToast())
        assertEquals("zzz", input.text.toString())
        val toasts = ShadowToast.shownToastCount()
        a.add("")
        // A blank entry shows no toast.
        assertEquals(toasts, ShadowToast.shownToastCount())
        val again = open()
        // A new screen reads the saved list back. drop(5) skips the default rows, and a row's
        // second text is its code.
        assertEquals(listOf("rt_hk00700", "sh600000"), rows(again).drop(5).map { Host.texts(it)[1] })
    }

    @Test fun dictionaryComesFirstThenCodeRules() {
        val a = open()
        // an exact code in any case, the first entry that contains the query, a code inside an entry
        for ((q, toast) in listOf("btcusdt" to "比特币 已在自选中", "美元" to "欧元美元 已在自选中",
            "人民币" to "已添加 美元人民币", "000001" to "已添加 上证指数")) {
            a.add(q)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Codes with a known prefix are kept as typed; the bare digits 000002 get sz. XYZ matches
        // nothing and is not added.
        for (q in listOf("sz300750", "000002", "gb_msft", "rt_hk09988", "hf_CL", "nf_M0", "XYZ")) a.add(q)
        assertEquals("未找到 XYZ", ShadowToast.getTextOfLatestToast())
        // Six codes, since XYZ never joined the list.
        val added = WatchlistStore.load(host.prefs).takeLast(6)
        assertEquals(listOf("sz300750", "sz000002", "gb_msft", "rt_hk09988", "hf_CL", "nf_M0"), added.map { it.symbol })
        // Each market follows from the code's prefix: sz is CN, gb_ is US, rt_hk is HK, and hf_
        // and nf_ are FUTURES.
        assertEquals(listOf(Market.CN, Market.CN, Market.US, Market.HK, Market.FUTURES, Market.FUTURES), added.map { it.market })
    }

    @Test fun dragReordersAndSavesTheOrder() {
        val a = open()
        val rv = a.findViewById<RecyclerView>(R.id.watchlistRecycler)
        val h = rows(a)[0].height.toFloat()
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 40f, y, 0))
        touch(MotionEvent.ACTION_DOWN, h / 2)
        host.idle(1000) // long press picks the row up
        // Nine moves of a quarter row each carry the finger 2.25 rows down, so the first row lands
        // third.
        for (i in 1..9) {
            touch(MotionEvent.ACTION_MOVE, h / 2 + i * h / 4)
            host.idle(50)
        }
        touch(MotionEvent.ACTION_UP, h / 2 + 9 * h / 4)
        host.idle(1000)
        // The saved order matches the new order on screen.
        assertEquals(listOf("BTCUSDT", "hf_GC", "sh600519", "gb_aapl", "fx_seurusd"), symbols())
        assertEquals("sh600519", Host.texts(rows(a)[2])[1])
    }

    @Test fun bellSetsRejectsAndClearsAPriceAlert() {
        val a = open()
        val bell = { rows(a)[0].findViewById<TextView>(R.id.rowBell) }
        // Alpha 0.45 marks a row with no alert; 1.0 marks one that has an alert.
        assertEquals(0.45f, bell().alpha)
        bell().performClick()
        host.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("贵州茅台 到价提醒" in Host.texts(dialog.window!!.decorView))
        val edit = editIn(dialog)
        // A non-number and zero both show the toast and leave the dialog open.
        for (bad in listOf("abc", "0")) {
            edit.setText(bad)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals("请输入大于 0 的价格", ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
        }
        edit.setText("1750.5")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        assertFalse(dialog.isShowing)
        // The target is saved under the row's symbol as a double.
        assertEquals(mapOf("sh600519" to 1750.5), PriceAlertStore.load(host.prefs))
        assertEquals(1.0f, bell().alpha)
        bell().performClick()
        host.idle()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // Reopening the dialog shows the saved target for editing.
        assertEquals("1750.5", editIn(again).text.toString())
        // The neutral button removes the alert.
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        host.idle()
        assertEquals(emptyMap<String, Double>(), PriceAlertStore.load(host.prefs))
        assertEquals(0.45f, bell().alpha)
    }

    @Test fun studioSavesEachControlAndReloadsOnlyARunningOverlay() {
        val a = open()
        val started = { shadowOf(host.app as android.app.Application).nextStartedService }
        a.findViewById<RadioButton>(R.id.rbTicker).performClick()
        a.findViewById<RadioButton>(R.id.rbR30).performClick()
        a.findViewById<SwitchCompat>(R.id.edgeSwitch).performClick()
        a.findViewById<Button>(R.id.schemeBtn).performClick()
        host.slide(a.findViewById(R.id.fontSeek), 1f)
        host.slide(a.findViewById(R.id.opacitySeek), 0f)
        host.slide(a.findViewById(R.id.radiusSeek), 1f)
        // The positional values are ticker, 24 sp, 0 %, 40 dp, EAST, 30 s and edge hide off; each
        // slide went to one end of its bar.
        assertEquals(OverlayConfig(OverlayMode.TICKER, 24, 0, 40, ColorScheme.EAST, 30, false), OverlayConfig.load(host.prefs))
        assertEquals(listOf("24sp", "0%", "40dp"), listOf(R.id.fontLabel, R.id.opacityLabel, R.id.radiusLabel).map { a.text(it) })
        // While the overlay is not running, changes are only saved.
        assertNull(started())
        OverlayRunner.isRunning = true
        a.findViewById<RadioButton>(R.id.rbCard).performClick()
        // With the flag set, a change is sent to the running service as RELOAD.
        assertEquals("com.dalretix.action.RELOAD", started()?.action)
    }

    @Test fun toggleAsksForPermissionThenStartsAndStops() {
        val a = open()
        val started = { shadowOf(host.app as android.app.Application).nextStartedService }
        a.findViewById<Button>(R.id.toggleBtn).performClick()
        // Without the overlay permission, the tap opens the system permission screen for this
        // package and starts no service.
        assertEquals("请先授予悬浮窗权限，再点一次", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:com.dalretix.app", settings.dataString)
        assertNull(started())
        host.grantOverlay()
        a.findViewById<Button>(R.id.toggleBtn).performClick()
        // After the grant, the same tap sends START and updates both labels; a second tap sends
        // STOP.
        assertEquals("com.dalretix.action.START", started()?.action)
        assertEquals(listOf("浮窗运行中", "关闭浮窗"), listOf(a.text(R.id.statusText), a.text(R.id.toggleBtn)))
        a.findViewById<Button>(R.id.toggleBtn).performClick()
        assertEquals("com.dalretix.action.STOP", started()?.action)
        assertEquals(listOf("浮窗未开启", "开启浮窗"), listOf(a.text(R.id.statusText), a.text(R.id.toggleBtn)))
    }

    @Test fun asksForNotificationPermission() {
        val request = shadowOf(open()).lastRequestedPermission
        // Opening the screen requests POST_NOTIFICATIONS and no other permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }
}
