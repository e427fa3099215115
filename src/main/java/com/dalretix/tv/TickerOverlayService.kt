/*
 * Shows a full-width bar at the bottom of the screen that touches pass through, and fills it with
 * a scrolling line of watchlist quotes while running as a foreground service. onStartCommand posts
 * the notification first, then either tears the bar down for STOP or adds it if it is not there
 * yet. showBar also starts a main-thread loop that every five seconds reloads the watchlist,
 * fetches quotes and rebuilds the line. The companion's running flag lets other code ask whether
 * the bar is up.
 */
package com.dalretix.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.dalretix.core.MarketConfig
import com.dalretix.core.data.QuoteRepository
import com.dalretix.core.store.WatchlistStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * TV 底部跑马灯:屏幕底部一条全宽悬浮窗,单行滚动显示自选行情,每几秒刷新。
 */
class TickerOverlayService : Service() {

    // 配色(同 TvMainActivity)
    private val BG = Color.parseColor("#090D16")
    private val ACCENT = Color.parseColor("#10B981")
    private val TEXT1 = Color.parseColor("#E5E7EB")
    private val TEXT2 = Color.parseColor("#6B7280")
    private val DOWN = Color.parseColor("#F43F5E")

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val wm by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var bar: TextView? = null
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start through startForegroundService must reach startForeground, STOP included.
        startForeground(NOTIF_ID, notification())
        if (intent?.action == ACTION_STOP) {
            stopTicker()
            return START_NOT_STICKY
        }
        // A repeat start while the bar exists adds nothing, so there is never a second bar or
        // loop.
        if (bar == null) showBar()
        running = true
        return START_STICKY
    }

    override fun onDestroy() {
        removeBar()
        scope.cancel()
        running = false
        super.onDestroy()
    }

    /**
     * removeBar cancels the loop before stopSelf. onDestroy later runs removeBar again and finds
     * nothing left to remove.
     */
    private fun stopTicker() {
        removeBar()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        running = false
    }

    private fun showBar() {
        val d = resources.displayMetrics.density
        val tv = TextView(this).apply {
            textSize = 22f
            setTextColor(TEXT1)
            setBackgroundColor(BG)
            setPadding((24 * d).toInt(), (10 * d).toInt(), (24 * d).toInt(), (10 * d).toInt())
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1
            // Selection is what starts the marquee, since the window never takes focus.
            isSelected = true
            text = "行情加载中…"
        }
        // FLAG_NOT_TOUCHABLE passes touches through to the app underneath, and FLAG_NOT_FOCUSABLE
        // leaves key input with that app too.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.BOTTOM }
        wm.addView(tv, lp)
        bar = tv
        loop = scope.launch {
            val prefs = getSharedPreferences(MarketConfig.PREFS, MODE_PRIVATE)
            while (isActive) {
                val list = WatchlistStore.load(prefs)
                val quotes = QuoteRepository.fetch(this@TickerOverlayService, list.map { it.symbol })
                val line = SpannableStringBuilder()
                // Watchlist entries without a quote are skipped, so the line keeps watchlist order
                // with the gaps closed.
                for (t in list) {
                    val q = quotes[t.symbol] ?: continue
                    if (line.isNotEmpty()) line.append("   ·   ")
                    // The name keeps the default text colour; only price and percent get the span.
                    line.append("${t.name} ")
                    val start = line.length
                    // Price 65000 with percent -1.52 gives "65000.00 -1.52%"; zero gives "0.00%"
                    // with no sign.
                    line.append(String.format(Locale.US, "%.2f %s%.2f%%", q.price, if (q.percent > 0) "+" else "", q.percent))
                    // The colour follows the sign of change: a rise gets ACCENT, a fall gets DOWN
                    // and no change gets TEXT2.
                    val c = when { q.change > 0 -> ACCENT; q.change < 0 -> DOWN; else -> TEXT2 }
                    line.setSpan(ForegroundColorSpan(c), start, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // A round with no quoted entry leaves the previous text in place; at first that is
                // the loading message.
                if (line.isNotEmpty()) tv.text = line
                delay(REFRESH_MS)
            }
        }
    }

    private fun removeBar() {
        loop?.cancel()
        bar?.let { runCatching { wm.removeView(it) } }
        bar = null
    }

    /**
     * Creates the low-importance channel on every call; an existing channel with this id is kept.
     */
    private fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "底部跑马灯", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_tv_ticker)
            .setContentTitle("DalreTix TV")
            .setContentText("底部跑马灯运行中")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.dalretix.tv.action.STOP"
        private const val NOTIF_ID = 2001
        private const val CHANNEL = "tv_ticker"
        private const val REFRESH_MS = 5000L

        /**
         * Written by the service on the main thread and read through isRunning, possibly from
         * other threads.
         */
        @Volatile
        private var running = false

        /** True from the first start until the service stops. */
        fun isRunning(): Boolean = running
    }
}
