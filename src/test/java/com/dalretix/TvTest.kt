/*
 * Drives TvMainActivity under Robolectric and checks its screen layout and the toggle button that
 * starts and stops TickerOverlayService. The button's label follows the overlay permission and
 * whether the service is running. The activity rereads that state on resume, so the tests pause
 * and resume after changing it. Host grants the permission and reports overlay windows.
 */
package com.dalretix

import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalretix.tv.TickerOverlayService
import com.dalretix.tv.TvMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The TV screen and its bottom ticker, run through TvMainActivity. */
@RunWith(RobolectricTestRunner::class)
class TvTest {
    /**
     * Each test gets its own Host, so grants and services do not carry over between tests.
     */
    private val host = Host()

    /** A service left running would carry its state into the next test. */
    @After fun stopServices() = host.services.values.forEach { it.destroy() }

    /**
     * Takes the first focusable TextView in the view tree, which these tests treat as the toggle
     * button.
     */
    private fun button(a: TvMainActivity) =
        Host.views(a.window.decorView).filterIsInstance<TextView>().first { it.isFocusable }

    @Test fun screenShowsTitleButtonByStateAndFourColumnGrid() {
        val c = Robolectric.buildActivity(TvMainActivity::class.java).setup()
        host.idle()
        val texts = Host.texts(c.get().window.decorView)
        // Before a grant, the third text tells the user that overlay permission must be granted
        // over adb.
        assertEquals(listOf("DalreTix TV", "实时行情 · Android TV", "需 adb 授权悬浮窗"), texts.take(3))
        // The button must take focus at start so a remote's D-pad can reach it.
        assertTrue(button(c.get()).isFocused)
        val grid = Host.views(c.get().window.decorView).filterIsInstance<RecyclerView>().single()
        assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(8, grid.adapter!!.itemCount)
        assertEquals(listOf("贵州茅台", "sh600519", "+1.24%"), Host.texts(grid.getChildAt(0)))
        host.grantOverlay()
        // The label only changes after pause and resume, when the permission is checked again.
        c.pause().resume()
        assertEquals("开启底部跑马灯", button(c.get()).text)
        button(c.get()).performClick()
        host.idle()
        c.pause().resume()
        assertEquals("关闭底部跑马灯", button(c.get()).text)
    }

    @Test fun buttonStartsAndStopsTheBottomTicker() {
        val a = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        button(a).performClick()
        // Without the permission, a click starts no service.
        assertNull(shadowOf(host.app as android.app.Application).nextStartedService)
        host.grantOverlay()
        button(a).performClick()
        host.idle()
        assertTrue(TickerOverlayService.isRunning())
        assertEquals("关闭底部跑马灯", button(a).text)
        val bar = host.overlays().single()
        val lp = bar.layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.BOTTOM, lp.gravity)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width)
        // Polls until the bar shows each quote as name, two-decimal price and signed percent,
        // joined by "   ·   ".
        assertTrue(host.waitFor { Host.texts(bar)[0].startsWith("贵州茅台 1700.00 +1.19%   ·   比特币 65000.00 -1.52%") })
        button(a).performClick()
        host.idle()
        assertFalse(TickerOverlayService.isRunning())
        // Stopping the service must also remove its overlay window.
        assertTrue(host.overlays().isEmpty())
        assertEquals("开启底部跑马灯", button(a).text)
    }
}
