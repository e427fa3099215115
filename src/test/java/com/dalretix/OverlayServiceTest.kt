/*
 * Drives the floating overlay end to end under Robolectric. Each test saves an OverlayConfig,
 * opens MainActivity and taps its toggle. Host then delivers the START intent to
 * OverlayTickerService and serves prices from its prices file. Assertions read the single overlay
 * window's texts, colours and layout params, plus the alert notification posted under tag
 * "sh600519" and id 2.
 */
package com.dalretix

import android.app.NotificationManager
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.dalretix.app.MainActivity
import com.dalretix.app.OverlayConfig
import com.dalretix.app.OverlayRunner
import com.dalretix.app.OverlayTickerService
import com.dalretix.app.Palette
import com.dalretix.app.PriceAlertStore
import com.dalretix.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The floating overlay and its price alerts, started from MainActivity's toggle. */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private lateinit var host: Host
    private lateinit var screen: MainActivity

    @Before fun setUp() {
        // The flag is static and PhoneTest sets it, so it is reset here to keep a leftover value
        // from changing what the screen sends.
        OverlayRunner.isRunning = false
        host = Host()
        host.grantOverlay()
    }

    /**
     * The config is saved before the activity is built, because the screen shows and sends what is
     * saved. The idle then delivers the START intent.
     */
    private fun startOverlay(config: OverlayConfig = OverlayConfig()) {
        OverlayConfig.save(host.prefs, config)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.toggleBtn).performClick()
        host.idle()
    }

    /**
     * single() also checks that exactly one overlay window exists.
     */
    private fun window(): View = host.overlays().single()
    private fun shown(): List<String> = Host.texts(window())
    private fun alert() = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification("sh600519", 2)

    @Test fun toggleShowsTheFloatingQuotesStyledByTheStudio() {
        startOverlay()
        // 1700 against 1680 in the prices file gives 20 / 1680 ≈ +1.19%. The default mode shows
        // this as a single pill.
        assertTrue(host.waitFor { shown() == listOf("贵州茅台 1700.00 +1.19%") })
        val pill = window().findViewById<TextView>(R.id.pillText)
        assertEquals(Palette.GREEN, pill.currentTextColor)
        assertEquals("DalreTix 悬浮行情运行中", shadowOf(host.services.values.single().get()).lastForegroundNotification
            .extras.getString("android.title"))
        screen.findViewById<RadioButton>(R.id.rbCard).performClick()
        host.idle()
        // The five quoted entries are cut to the card's row limit, which leaves four rows.
        assertEquals(4, (window() as LinearLayout).childCount)
        assertEquals("贵州茅台 1700.00 +1.19%", shown()[0])
        host.slide(screen.findViewById(R.id.fontSeek), 1f)
        host.slide(screen.findViewById(R.id.opacitySeek), 0f)
        val row = (window() as LinearLayout).getChildAt(0) as TextView
        // textSize is in pixels, so the 24 sp reached by sliding the font bar to its end is
        // multiplied by the scaled density.
        assertEquals(24f * screen.resources.displayMetrics.scaledDensity, row.textSize, 0.01f)
        // Opacity 0 gives alpha 0 × 255 / 100 = 0 in the background colour's top byte.
        assertEquals(0, ((window().background as GradientDrawable).color!!.defaultColor ushr 24))
        screen.findViewById<Button>(R.id.toggleBtn).performClick()
        host.idle()
        assertEquals(emptyList<View>(), host.overlays())
        // Host destroys the service once it has stopped itself.
        assertTrue(host.services.isEmpty())
    }

    @Test fun modesRenderPillInTurnTickerInOneLineCardUpToItsRows() {
        startOverlay(OverlayConfig(refreshSec = 1, cardRows = 2))
        assertTrue(host.waitFor { shown() == listOf("贵州茅台 1700.00 +1.19%") })
        // With refreshSec 1, the next round moves pillIndex on. 65000 against 66000 gives −1000 /
        // 66000 ≈ −1.52%.
        assertTrue(host.waitFor { shown() == listOf("比特币 65000.00 -1.52%") })
        screen.findViewById<RadioButton>(R.id.rbTicker).performClick()
        host.idle()
        assertEquals(1, shown().size)
        // Checks only the start because more entries follow; the zero change gets no sign.
        assertTrue(shown()[0].startsWith("贵州茅台 1700.00 +1.19%    比特币 65000.00 -1.52%    COMEX黄金 2400.00 0.00%"))
        screen.findViewById<RadioButton>(R.id.rbCard).performClick()
        host.idle()
        // cardRows 2 leaves two rows, the rising entry first and then the falling one.
        assertEquals(listOf(Palette.GREEN, Palette.RED), Host.views(window()).filterIsInstance<TextView>().map { it.currentTextColor })
        // An empty prices file yields no quotes, so the window falls back to the hint.
        Host.prices.writeText("")
        assertTrue(host.waitFor { shown() == listOf("暂无行情") })
    }

    @Test fun droppedWindowSnapsHalfOffTheNearerEdgeOnlyWithEdgeHide() {
        for (edgeHide in listOf(true, false)) {
            startOverlay(OverlayConfig(edgeHide = edgeHide))
            val v = window()
            val t = SystemClock.uptimeMillis()
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 250f)) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 300f, 0))
            }
            val x = (v.layoutParams as WindowManager.LayoutParams).x
            val right = screen.resources.displayMetrics.widthPixels - v.width / 2
            // Down at 10 and up at 250, starting from x 0, gives 240. With edgeHide on, the drop
            // instead snaps right with half the width off-screen.
            assertEquals(if (edgeHide) right else 240, x)
            // Stopping at the end of each pass lets the next startOverlay build a fresh service
            // and window.
            screen.findViewById<Button>(R.id.toggleBtn).performClick()
            host.idle()
        }
    }

    @Test fun alertFiresWhenAQuoteCrossesItsTarget() {
        PriceAlertStore.setAlert(host.prefs, "sh600519", 1710.0)
        startOverlay(OverlayConfig(refreshSec = 1))
        assertTrue(host.waitFor { shown().isNotEmpty() && shown()[0].startsWith("贵州茅台 1700.00") })
        // At least two one-second rounds pass at 1700, below the target, so nothing crosses.
        host.idle(2500)
        assertNull(alert()) // below the target, and the first round has no previous price
        // Moving from 1700 to 1710 reaches the 1710 target from below.
        Host.prices.writeText(Host.DEFAULT_PRICES.replace("1700,", "1710,"))
        assertTrue(host.waitFor { alert() != null })
        assertEquals("贵州茅台 到价提醒", alert()!!.extras.getString("android.title"))
        assertEquals("已涨到 1710.00，达到目标价 1710.00", alert()!!.extras.getString("android.text"))
        // Cancelled so that the next null check can only see a new alert.
        host.app.getSystemService(NotificationManager::class.java).cancel("sh600519", 2)
        Host.prices.writeText(Host.DEFAULT_PRICES.replace("1700,", "1730,"))
        host.idle(2500)
        assertNull(alert()) // staying above fires nothing
        // Moving from 1730 down to 1690 crosses the target from above.
        Host.prices.writeText(Host.DEFAULT_PRICES.replace("1700,", "1690,"))
        assertTrue(host.waitFor { alert() != null })
        assertEquals("已跌到 1690.00，达到目标价 1710.00", alert()!!.extras.getString("android.text"))
    }
}
