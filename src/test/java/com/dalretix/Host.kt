package com.dalretix

import android.app.Service
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Android's part of a run under Robolectric: grants the overlay permission as adb would, points
 * the app at a gateway, and starts, commands and destroys the services that the app asks for.
 */
class Host(gateway: String? = gatewayUrl) {
    val app: Context = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("dalretix_prefs", Context.MODE_PRIVATE)
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    fun grantOverlay(granted: Boolean = true) = ShadowSettings.setCanDrawOverlays(granted)

    init {
        // No test reaches the network: quotes come from the stand-in on loopback.
        prices.writeText(DEFAULT_PRICES)
        if (gateway != null) prefs.edit().putString("gateway_url", gateway).commit()
    }

    /** Delivers each startService / startForegroundService and ends each service that stopped. */
    fun pump() {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val c = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            c.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /** Lets [ms] of app time pass on the main looper in short steps, in real time too. */
    fun idle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
            pump()
            Thread.sleep(minOf(left, 50) / 5)
            left -= 50
        }
    }

    /** Drags a seek bar's thumb to [fraction] of its width and lets go. */
    fun slide(seek: SeekBar, fraction: Float) {
        val y = seek.height / 2f
        val t = SystemClock.uptimeMillis()
        val x = seek.width * fraction
        for ((action, ex) in listOf(MotionEvent.ACTION_DOWN to seek.width / 2f, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x)) {
            seek.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, ex, y, 0))
        }
        idle()
    }

    /** Idles until [done] holds, at most [seconds] of real time. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle(50)
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** The overlay windows that the services have added. */
    fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    companion object {
        /** [v] and every view under it. */
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

        /** Every text shown under [v], in order. */
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        /** The prices file that the shared gateway stand-in serves; tests write it. */
        val prices: File = File.createTempFile("prices", ".txt").apply { deleteOnExit() }
        const val DEFAULT_PRICES = "sh600519,贵州茅台,1700,1680\nBTCUSDT,比特币,65000,66000\n" +
            "hf_GC,COMEX黄金,2400,2400\ngb_aapl,苹果,190,188\nfx_seurusd,欧元美元,1.08,1.09\n"

        /** The quote-gateway stand-in in stubs/, started once on a free loopback port. */
        val gatewayUrl: String by lazy {
            val p = ProcessBuilder("java", "stubs/QuoteGateway.java", "0", prices.path).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            p.inputStream.bufferedReader().readLine()?.substringAfter(" on ") ?: error("gateway did not start")
        }
    }
}
