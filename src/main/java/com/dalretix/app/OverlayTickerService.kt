/*
 * Runs a foreground service that keeps one floating window over other apps and refreshes it from a
 * coroutine loop on the main thread. Each start or reload reads the overlay settings and the
 * watchlist from shared preferences, posts the status notification, draws at once and restarts the
 * loop. Every round then reloads the watchlist and alerts, fetches quotes, checks alerts and
 * redraws. render calls buildWindow when no view exists or the mode changed, and the shared params
 * keep the dragged position across rebuilds. lastPrices carries each price from one round to the
 * next so checkAlerts can see a crossing.
 */
package com.dalretix.app

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.dalretix.core.data.QuoteRepository
import com.dalretix.core.model.Quote
import com.dalretix.core.model.Ticker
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
 * 悬浮行情服务：前台通知 + 悬浮窗（药丸 / 滚动 / 卡片），按 refreshSec 轮询自选报价，
 * 报价穿过目标价时发到价提醒。MainActivity 以 START / STOP / RELOAD 控制它。
 */
class OverlayTickerService : Service() {

    private val prefs by lazy { getSharedPreferences(OverlayConfig.PREFS, MODE_PRIVATE) }
    /**
     * The Main dispatcher matters because the loop touches views and the window manager directly.
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val wm by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private val nm by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }

    /**
     * Settings, watchlist, alert targets and latest quotes are each replaced whole on load or
     * fetch. Quotes survive a RELOAD, so the redraw at that point reuses the previous round's
     * prices.
     */
    private var config = OverlayConfig()
    private var tickers: List<Ticker> = emptyList()
    private var alerts: Map<String, Double> = emptyMap()
    private var quotes: Map<String, Quote> = emptyMap()
    /** Price of each symbol in the previous round; alerts fire on a crossing between two rounds. */
    private val lastPrices = mutableMapOf<String, Double>()
    /**
     * Grows by one after each round's wait and is only used modulo the entry count, so it needs no
     * bound.
     */
    private var pillIndex = 0
    private var view: View? = null
    /**
     * Mode the current view was built for; when it differs from config.mode, render rebuilds the
     * view.
     */
    private var viewMode: OverlayMode? = null
    private var loop: Job? = null
    /**
     * One instance serves every view this service adds, so x and y set by a drag stay put when a
     * mode change replaces the view.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP returns before anything is reloaded and asks the system not to recreate the
        // service.
        if (intent?.action == ACTION_STOP) {
            stopOverlay()
            return START_NOT_STICKY
        }
        // START and RELOAD: config and watchlist are read again, the window is drawn at once and
        // the loop restarts so a new refreshSec counts from now; its first round reads the alerts.
        config = OverlayConfig.load(prefs)
        // The watchlist is loaded before the notification is built, because its text counts these
        // tickers.
        tickers = WatchlistStore.load(prefs)
        startForeground(NOTIF_ID, statusNotification())
        render()
        startLoop()
        return START_STICKY
    }

    override fun onDestroy() {
        removeWindow()
        scope.cancel()
        super.onDestroy()
    }

    private fun stopOverlay() {
        removeWindow()
        loop?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startLoop() {
        // Cancels any earlier loop so that only one loop polls at a time.
        loop?.cancel()
        loop = scope.launch {
            while (isActive) {
                tickers = WatchlistStore.load(prefs)
                alerts = PriceAlertStore.load(prefs)
                // With an empty watchlist nothing is fetched and alerts are skipped, but render
                // still runs; entries from an empty ticker list fall back to the hint.
                if (tickers.isNotEmpty()) {
                    quotes = QuoteRepository.fetch(this@OverlayTickerService, tickers.map { it.symbol })
                    checkAlerts()
                }
                render()
                // Drawing comes before the wait, so the first round runs as soon as the loop
                // starts; a refreshSec of 3 waits 3000 ms.
                delay(config.refreshSec * 1000L)
                // The pill shows the next entry each round.
                pillIndex++
            }
        }
    }

    // ---- alerts ----

    private fun checkAlerts() {
        // Symbols with no quote this round, or no price from an earlier round, are skipped, so the
        // first round never alerts. With target 1710: a move from 1700 to 1710 fires the up text;
        // from 1710 to 1730 nothing fires, since prev equals the target; from 1730 to 1690 fires
        // the down text.
        for ((symbol, target) in alerts) {
            val now = quotes[symbol]?.price ?: continue
            val prev = lastPrices[symbol] ?: continue
            when {
                prev < target && now >= target -> notifyAlert(symbol, now, target, R.string.notif_alert_text_up)
                prev > target && now <= target -> notifyAlert(symbol, now, target, R.string.notif_alert_text_down)
            }
        }
        // Only symbols quoted this round are updated. A symbol missing from a round keeps its
        // older price for the next comparison.
        quotes.forEach { (symbol, q) -> lastPrices[symbol] = q.price }
    }

    private fun notifyAlert(symbol: String, now: Double, target: Double, textRes: Int) {
        // Falls back to the bare symbol when the watchlist no longer holds it.
        val name = tickers.firstOrNull { it.symbol == symbol }?.name ?: symbol
        val n = Notification.Builder(this, channel(CH_ALERT, R.string.channel_alert_name, R.string.channel_alert_desc, NotificationManager.IMPORTANCE_HIGH))
            .setSmallIcon(R.drawable.ic_pill)
            .setContentTitle(getString(R.string.notif_alert_title, name))
            .setContentText(getString(textRes, fmt(now), fmt(target)))
            .setAutoCancel(true)
            .build()
        // One notification per symbol: the symbol is the tag.
        nm.notify(symbol, ALERT_ID, n)
    }

    private fun statusNotification(): Notification =
        Notification.Builder(this, channel(CH_OVERLAY, R.string.channel_overlay_name, R.string.channel_overlay_desc, NotificationManager.IMPORTANCE_LOW))
            .setSmallIcon(R.drawable.ic_pill)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(
                if (tickers.isEmpty()) getString(R.string.notif_text_empty)
                else getString(R.string.notif_text_count, tickers.size),
            )
            .setOngoing(true)
            .build()

    /**
     * Creates the channel on every call and returns its id for the builder. Creating an existing
     * id again only updates its name and description.
     */
    private fun channel(id: String, name: Int, desc: Int, importance: Int): String {
        nm.createNotificationChannel(NotificationChannel(id, getString(name), importance).apply {
            description = getString(desc)
        })
        return id
    }

    // ---- window ----

    private fun render() {
        // Tickers without a quote this round are dropped, so entries keep watchlist order but can
        // be shorter than the watchlist.
        val entries = tickers.mapNotNull { t ->
            quotes[t.symbol]?.let { q -> entryText(t.name, q) to config.colorFor(q.change) }
        }
        // After this line, v is the view built for the current config.mode.
        if (view == null || viewMode != config.mode) buildWindow()
        val v = view ?: return
        val hint = getString(R.string.overlay_empty_hint) to Palette.FLAT
        when (config.mode) {
            OverlayMode.PILL -> {
                // Shows one entry per round. For example, with three entries, pillIndex 4 gives 4
                // % 3 = 1, which is the second entry.
                val (text, color) = if (entries.isEmpty()) hint else entries[pillIndex % entries.size]
                styleText(v.findViewById(R.id.pillText), text, color)
            }
            OverlayMode.TICKER -> {
                // One line of all entries, each in its own colour.
                val line = SpannableStringBuilder()
                for ((text, color) in entries.ifEmpty { listOf(hint) }) {
                    if (line.isNotEmpty()) line.append("    ")
                    val start = line.length
                    line.append(text)
                    // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to the separator
                    // appended after this text. Only the separators fall back to the FLAT base
                    // colour set below.
                    line.setSpan(ForegroundColorSpan(color), start, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                styleText(v as TextView, line, Palette.FLAT)
            }
            OverlayMode.CARD -> {
                val column = v as LinearLayout
                // Rows are rebuilt from scratch on each render, up to cardRows of them.
                column.removeAllViews()
                for ((text, color) in entries.take(config.cardRows).ifEmpty { listOf(hint) }) {
                    column.addView(TextView(this).also { styleText(it, text, color) })
                }
            }
        }
        v.background = GradientDrawable().apply {
            // Keeps the RGB of the background and sets alpha from the opacity percent using
            // integer maths. For example, 55 gives 55 × 255 / 100 = 140, 0 gives 0 and 100 gives
            // 255.
            setColor((Palette.BG and 0xFFFFFF) or ((config.opacity * 255 / 100) shl 24))
            cornerRadius = dp(config.radiusDp).toFloat()
        }
    }

    private fun styleText(tv: TextView, text: CharSequence, color: Int) {
        tv.text = text
        tv.setTextColor(color)
        tv.textSize = config.fontSp.toFloat()
    }

    /** A mode change replaces the view; the window keeps its place. */
    private fun buildWindow() {
        // The old view goes first, so only one overlay window exists at a time.
        removeWindow()
        val pad = dp(10)
        val v = when (config.mode) {
            OverlayMode.PILL -> LayoutInflater.from(this).inflate(R.layout.view_pill, null)
            OverlayMode.TICKER -> TextView(this).apply {
                isSingleLine = true
                // A repeat limit of -1 scrolls without end. The marquee runs only while the view
                // is selected, because the window is not focusable and the view can't take focus.
                ellipsize = TextUtils.TruncateAt.MARQUEE
                marqueeRepeatLimit = -1
                isSelected = true
                setPadding(pad, pad / 2, pad, pad / 2)
            }
            OverlayMode.CARD -> LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad / 2, pad, pad / 2)
            }
        }
        // The ticker gets a fixed 240 dp width, which gives its long line a bound to scroll
        // inside. The other modes size to their content.
        params.width = if (config.mode == OverlayMode.TICKER) dp(240) else WindowManager.LayoutParams.WRAP_CONTENT
        enableDrag(v)
        wm.addView(v, params)
        view = v
        viewMode = config.mode
    }

    private fun removeWindow() {
        // Errors from removeView, such as a view that is not attached, are dropped. The fields are
        // reset either way, so calling this twice does no harm.
        view?.let { runCatching { wm.removeView(it) } }
        view = null
        viewMode = null
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun enableDrag(v: View) {
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        v.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; startX = params.x; startY = params.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves by the finger's total offset from the down point, not by each event's
                    // step. For example, down at 10 and a move to 250, starting from x 0, gives x
                    // 240.
                    params.x = startX + (e.rawX - downX).toInt()
                    params.y = startY + (e.rawY - downY).toInt()
                    wm.updateViewLayout(v, params)
                }
                MotionEvent.ACTION_UP -> if (config.edgeHide) {
                    // Snap to the nearer side edge with half the window off-screen.
                    val screenW = resources.displayMetrics.widthPixels
                    // Compares the window's centre with the screen's. On a 1080 px screen, a 200
                    // px window at x 240 has centre 340 < 540 and goes to -100; at x 500 it goes
                    // to 1080 − 100 = 980.
                    params.x = if (params.x + v.width / 2 < screenW / 2) -v.width / 2 else screenW - v.width / 2
                    wm.updateViewLayout(v, params)
                }
            }
            // Returning true, including for DOWN, keeps MOVE and UP coming to this listener, and
            // the view's own onTouchEvent never runs.
            true
        }
    }

    /**
     * Truncates toward zero, so 10 dp at density 2.75 gives 27 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val ACTION_STOP = "com.dalretix.action.STOP"
        private const val NOTIF_ID = 1
        // Paired with the symbol as tag, so alerts for different symbols stand side by side, while
        // a new alert for the same symbol replaces the old one.
        private const val ALERT_ID = 2
        private const val CH_OVERLAY = "overlay"
        private const val CH_ALERT = "alert"

        // Locale.US keeps a dot as decimal separator whatever the device locale, so 1710.0 gives
        // "1710.00".
        private fun fmt(v: Double) = String.format(Locale.US, "%.2f", v)

        /** "name price ±pct%", e.g. "贵州茅台 1700.00 +1.24%". */
        fun entryText(name: String, q: Quote): String =
            String.format(Locale.US, "%s %.2f %s%.2f%%", name, q.price, if (q.percent > 0) "+" else "", q.percent)
    }
}
