/*
 * Lets the user configure a floating quote overlay and manage a watchlist with price alerts.
 * onCreate binds views and listeners; each onResume reloads OverlayConfig from shared preferences,
 * pushes it into the controls, refreshes the status and list, and starts a quote polling loop that
 * onPause cancels. Config, watchlist and alert changes are written to the same preferences, and a
 * RELOAD intent is then sent only if OverlayRunner reports the service running. The bindingUi flag
 * mutes control listeners while syncStudioUi writes values in, so loading a config never saves it
 * back.
 */
package com.dalretix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalretix.core.ColorScheme
import com.dalretix.core.data.QuoteRepository
import com.dalretix.core.model.Market
import com.dalretix.core.model.Ticker
import com.dalretix.core.store.WatchlistStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Main setup screen:
 *  - Floating ticker studio: style / refresh / edge / font / opacity / radius / color
 *  - Watchlist: add, reorder and set price alerts
 */
class MainActivity : AppCompatActivity() {

    /**
     * Lazy because the activity has no usable Context at construction; the same preferences file
     * backs OverlayConfig, WatchlistStore and PriceAlertStore here.
     */
    private val prefs by lazy { getSharedPreferences(OverlayConfig.PREFS, MODE_PRIVATE) }
    /**
     * Coroutines run on the main thread, so adapter updates need no thread switch; with a
     * SupervisorJob, one failed child does not cancel the scope, and onDestroy cancels it as a
     * whole.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var statusText: TextView
    private lateinit var toggleBtn: Button
    private lateinit var emptyHint: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var adapter: WatchlistAdapter

    // Studio
    private lateinit var radioMode: RadioGroup
    private lateinit var radioRefresh: RadioGroup
    private lateinit var edgeSwitch: SwitchCompat
    private lateinit var schemeBtn: Button
    private lateinit var fontSeek: SeekBar
    private lateinit var fontLabel: TextView
    private lateinit var opacitySeek: SeekBar
    private lateinit var opacityLabel: TextView
    private lateinit var radiusSeek: SeekBar
    private lateinit var radiusLabel: TextView
    /**
     * True only while syncStudioUi runs; listeners return early when it is set.
     */
    private var bindingUi = false

    /**
     * In-memory copy of the saved config, replaced on each resume and by each updateConfig call.
     */
    private var config: OverlayConfig = OverlayConfig()
    /**
     * Handle of the running polling loop, or null when none is running.
     */
    private var priceJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        toggleBtn = findViewById(R.id.toggleBtn)
        emptyHint = findViewById(R.id.emptyHint)
        recycler = findViewById(R.id.watchlistRecycler)

        radioMode = findViewById(R.id.radioMode)
        fontSeek = findViewById(R.id.fontSeek)
        fontLabel = findViewById(R.id.fontLabel)
        opacitySeek = findViewById(R.id.opacitySeek)
        opacityLabel = findViewById(R.id.opacityLabel)
        radiusSeek = findViewById(R.id.radiusSeek)
        radiusLabel = findViewById(R.id.radiusLabel)
        schemeBtn = findViewById(R.id.schemeBtn)
        radioRefresh = findViewById(R.id.radioRefresh)
        edgeSwitch = findViewById(R.id.edgeSwitch)

        // The adapter must exist before onResume calls reloadList.
        setupRecycler()
        setupSearch()
        setupStudio()

        toggleBtn.setOnClickListener { onToggleClicked() }
        maybeRequestNotificationPermission()
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume, before syncStudioUi shows it and before startPriceLoop reads
        // refreshSec.
        config = OverlayConfig.load(prefs)
        syncStudioUi()
        refreshStatus()
        reloadList()
        startPriceLoop()
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the screen is not in the foreground.
        stopPriceLoop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also cancels any fetchOnce coroutine still in flight.
        scope.cancel()
    }

    // ---- watchlist ----

    private fun setupRecycler() {
        // Reordering is saved through onOrderChanged and then announced to the service; alert
        // changes are handled in showAlertDialog.
        adapter = WatchlistAdapter(
            onBell = { ticker -> showAlertDialog(ticker) },
            onOrderChanged = { list ->
                WatchlistStore.save(prefs, list)
                notifyServiceReload()
            },
        )
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        // Drag is up and down only; swipe directions are 0, so onSwiped is never triggered.
        val cb = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0,
        ) {
            override fun onMove(
                rv: RecyclerView,
                vh: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean {
                val from = vh.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                // A holder can report NO_POSITION while it is being removed or laid out; returning
                // false refuses that move.
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
                // moveItem's result tells ItemTouchHelper whether the rows actually swapped.
                return adapter.moveItem(from, to)
            }

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}

            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                // clearView runs once the drag ends, so commitOrder is called once per gesture
                // rather than for every onMove step.
                adapter.commitOrder()
            }
        }
        ItemTouchHelper(cb).attachToRecyclerView(recycler)
    }

    private fun reloadList() {
        val list = WatchlistStore.load(prefs)
        // The scheme is set before the tickers so rows bind with the current colours.
        adapter.setScheme(config.colorScheme)
        adapter.submitTickers(list)
        adapter.submitAlerts(PriceAlertStore.load(prefs))
        emptyHint.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // Fetches at once so a newly added symbol shows a price without waiting for the next loop
        // pass.
        fetchOnce()
    }

    private fun fetchOnce() {
        // Reads the list from preferences again instead of taking it as a parameter.
        val list = WatchlistStore.load(prefs)
        if (list.isEmpty()) {
            // An empty watchlist clears the quotes and makes no request.
            adapter.submitQuotes(emptyMap())
            return
        }
        scope.launch {
            val quotes = QuoteRepository.fetch(this@MainActivity, list.map { it.symbol })
            adapter.submitQuotes(quotes)
        }
    }

    private fun startPriceLoop() {
        stopPriceLoop()
        priceJob = scope.launch {
            while (isActive) {
                // The list is reloaded each pass, so additions and reorders apply without
                // restarting the loop.
                val list = WatchlistStore.load(prefs)
                if (list.isNotEmpty()) {
                    val snap = QuoteRepository.fetch(this@MainActivity, list.map { it.symbol })
                    adapter.submitQuotes(snap)
                }
                // refreshSec is read on every pass, e.g. 3 gives a 3000 ms wait; the loop also
                // waits when the list is empty.
                delay(config.refreshSec * 1000L)
            }
        }
    }

    private fun stopPriceLoop() {
        priceJob?.cancel()
        priceJob = null
    }

    // ---- search ----

    private fun setupSearch() {
        val input = findViewById<EditText>(R.id.symbolInput)
        val addBtn = findViewById<Button>(R.id.addBtn)

        addBtn.setOnClickListener {
            // Blank or whitespace-only input is ignored.
            val raw = input.text.toString().trim()
            if (raw.isEmpty()) return@setOnClickListener
            // The field is cleared on success and on a duplicate, since addSymbol returns true for
            // both.
            if (addSymbol(raw)) input.text.clear()
        }
    }

    private fun addSymbol(raw: String): Boolean {
        // A dictionary match wins; inferTicker is tried only when SymbolDictionary.best returns
        // null.
        val ticker = SymbolDictionary.best(raw)?.let {
            Ticker(it.code, it.name, it.market)
        } ?: inferTicker(raw)

        if (ticker == null) {
            Toast.makeText(this, getString(R.string.toast_symbol_not_found, raw), Toast.LENGTH_SHORT).show()
            return false
        }
        val list = WatchlistStore.load(prefs).toMutableList()
        // Duplicates are matched by symbol, not name, and count as success.
        if (list.any { it.symbol == ticker.symbol }) {
            Toast.makeText(this, getString(R.string.toast_already_added, ticker.name), Toast.LENGTH_SHORT).show()
            return true
        }
        list.add(ticker)
        WatchlistStore.save(prefs, list)
        reloadList()
        notifyServiceReload()
        Toast.makeText(this, getString(R.string.toast_added, ticker.name), Toast.LENGTH_SHORT).show()
        return true
    }

    private fun inferTicker(raw: String): Ticker? {
        val lower = raw.lowercase()
        return when {
            // Input that starts with sh or sz, in either case, is lower-cased and kept as both
            // symbol and name.
            lower.startsWith("sh") || lower.startsWith("sz") -> {
                Ticker(lower, lower, Market.CN)
            }
            // Six digits get a market prefix chosen by the first digit: "600000" becomes
            // "sh600000", while "000001" becomes "sz000001".
            raw.all { it.isDigit() } && raw.length == 6 -> {
                val prefix = if (raw.startsWith("6")) "sh" else "sz"
                Ticker("$prefix$raw", "$prefix$raw", Market.CN)
            }
            // These prefixes are matched on the raw input, so unlike sh/sz they are
            // case-sensitive: "GB_x" falls through to null.
            raw.startsWith("gb_") -> Ticker(raw, raw, Market.US)
            raw.startsWith("rt_hk") -> Ticker(raw, raw, Market.HK)
            raw.startsWith("hf_") || raw.startsWith("nf_") -> Ticker(raw, raw, Market.FUTURES)
            else -> null
        }
    }

    // ---- price alert ----

    private fun showAlertDialog(ticker: Ticker) {
        // An existing alert pre-fills the field and enables the Clear button.
        val alerts = PriceAlertStore.load(prefs)
        val existing = alerts[ticker.symbol]

        val edit = EditText(this).apply {
            // Decimal input without the signed flag, so the keyboard offers no minus sign.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = getString(R.string.hint_target_price)
            if (existing != null) setText(existing.toString())
        }
        val container = FrameLayout(this).apply {
            // Padding is given in dp and converted to pixels by dp().
            setPadding(dp(20), dp(4), dp(20), 0)
            addView(edit, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
        }

        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.dialog_alert_title, ticker.name))
            .setMessage(R.string.dialog_alert_message)
            .setView(container)
            .setPositiveButton(R.string.btn_save, null)
            .setNegativeButton(R.string.btn_cancel, null)

        if (existing != null) {
            builder.setNeutralButton(R.string.btn_clear) { _, _ ->
                PriceAlertStore.clearAlert(prefs, ticker.symbol)
                // Alerts are reloaded from the store so the adapter sees exactly what was saved.
                adapter.submitAlerts(PriceAlertStore.load(prefs))
                notifyServiceReload()
            }
        }

        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val price = edit.text.toString().trim().toDoubleOrNull()
                // Non-numeric text, zero and negatives are rejected and the dialog stays open,
                // e.g. "0" or "abc" only show a toast.
                if (price == null || price <= 0) {
                    Toast.makeText(this, getString(R.string.toast_invalid_price), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                PriceAlertStore.setAlert(prefs, ticker.symbol, price)
                adapter.submitAlerts(PriceAlertStore.load(prefs))
                notifyServiceReload()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    // ---- ticker studio ----

    private fun setupStudio() {
        applyLocalizedLabels()

        // Any id other than rbTicker or rbCard maps to PILL.
        radioMode.setOnCheckedChangeListener { _, checkedId ->
            if (bindingUi) return@setOnCheckedChangeListener
            val mode = when (checkedId) {
                R.id.rbTicker -> OverlayMode.TICKER
                R.id.rbCard -> OverlayMode.CARD
                else -> OverlayMode.PILL
            }
            updateConfig { it.copy(mode = mode) }
        }

        radioRefresh.setOnCheckedChangeListener { _, checkedId ->
            if (bindingUi) return@setOnCheckedChangeListener
            // Any id other than rbR1, rbR10 or rbR30 maps to 3 seconds.
            val sec = when (checkedId) {
                R.id.rbR1 -> 1
                R.id.rbR10 -> 10
                R.id.rbR30 -> 30
                else -> 3
            }
            updateConfig { it.copy(refreshSec = sec) }
            // Restarts the loop so the new interval applies now instead of after the current wait.
            startPriceLoop()
        }

        edgeSwitch.setOnCheckedChangeListener { _, checked ->
            if (bindingUi) return@setOnCheckedChangeListener
            updateConfig { it.copy(edgeHide = checked) }
        }

        schemeBtn.setOnClickListener {
            // Toggles between the two schemes and updates the adapter directly, without reloading
            // the list.
            val next = if (config.colorScheme == ColorScheme.WEST) {
                ColorScheme.EAST
            } else {
                ColorScheme.WEST
            }
            updateConfig { it.copy(colorScheme = next) }
            adapter.setScheme(next)
            schemeBtn.text = getString(schemeLabel(next))
        }

        // Progress is offset by 10: progress 0 is 10sp and 14 is 24sp; the label follows the
        // thumb, but the value is saved only on release.
        setupSeek(fontSeek, { progress ->
            fontLabel.text = "${progress + 10}sp"
        }) { progress ->
            updateConfig { it.copy(fontSp = progress + 10) }
        }

        // Progress is used directly as the opacity percentage.
        setupSeek(opacitySeek, { progress ->
            opacityLabel.text = "$progress%"
        }) { progress ->
            updateConfig { it.copy(opacity = progress) }
        }

        // Progress is used directly as the corner radius in dp.
        setupSeek(radiusSeek, { progress ->
            radiusLabel.text = "${progress}dp"
        }) { progress ->
            updateConfig { it.copy(radiusDp = progress) }
        }
    }

    private fun applyLocalizedLabels() {
        findViewById<RadioButton>(R.id.rbPill).text = getString(modeLabel(OverlayMode.PILL))
        findViewById<RadioButton>(R.id.rbTicker).text = getString(modeLabel(OverlayMode.TICKER))
        findViewById<RadioButton>(R.id.rbCard).text = getString(modeLabel(OverlayMode.CARD))
    }

    private fun modeLabel(mode: OverlayMode): Int = when (mode) {
        OverlayMode.PILL -> R.string.mode_pill
        OverlayMode.TICKER -> R.string.mode_ticker
        OverlayMode.CARD -> R.string.mode_card
    }

    private fun schemeLabel(scheme: ColorScheme): Int = when (scheme) {
        ColorScheme.WEST -> R.string.color_west
        ColorScheme.EAST -> R.string.color_east
    }

    /**
     * onChange runs on every progress change, including ones set in code, so syncStudioUi also
     * updates the labels; onCommit runs only when a touch ends outside binding.
     */
    private fun setupSeek(
        seek: SeekBar,
        onChange: (Int) -> Unit,
        onCommit: (Int) -> Unit,
    ) {
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                onChange(progress)
            }

            override fun onStartTrackingTouch(sb: SeekBar?) {}

            override fun onStopTrackingTouch(sb: SeekBar?) {
                if (bindingUi) return
                // Reads seek.progress at release, so only the final thumb position is saved.
                onCommit(seek.progress)
            }
        })
    }

    /**
     * RadioGroup.check and isChecked fire their listeners synchronously, which is why bindingUi
     * wraps every write here.
     */
    private fun syncStudioUi() {
        bindingUi = true
        when (config.mode) {
            OverlayMode.PILL -> radioMode.check(R.id.rbPill)
            OverlayMode.TICKER -> radioMode.check(R.id.rbTicker)
            OverlayMode.CARD -> radioMode.check(R.id.rbCard)
        }
        // Any other stored value, such as 5, shows the 3 s option, but config keeps 5 until the
        // user picks one.
        when (config.refreshSec) {
            1 -> radioRefresh.check(R.id.rbR1)
            10 -> radioRefresh.check(R.id.rbR10)
            30 -> radioRefresh.check(R.id.rbR30)
            else -> radioRefresh.check(R.id.rbR3)
        }
        edgeSwitch.isChecked = config.edgeHide
        schemeBtn.text = getString(schemeLabel(config.colorScheme))
        // Inverse of the +10 offset in setupSeek: 14sp sets progress 4.
        fontSeek.progress = config.fontSp - 10
        fontLabel.text = "${config.fontSp}sp"
        opacitySeek.progress = config.opacity
        opacityLabel.text = "${config.opacity}%"
        radiusSeek.progress = config.radiusDp
        radiusLabel.text = "${config.radiusDp}dp"
        bindingUi = false
    }

    /**
     * The config is replaced by a modified copy, saved, then announced to the running service.
     */
    private fun updateConfig(mutator: (OverlayConfig) -> OverlayConfig) {
        config = mutator(config)
        OverlayConfig.save(prefs, config)
        notifyServiceReload()
    }

    private fun notifyServiceReload() {
        // When the overlay is not running, the saved preferences are enough.
        if (!OverlayRunner.isRunning) return
        val i = Intent(this, OverlayTickerService::class.java).apply {
            action = "com.dalretix.action.RELOAD"
        }
        // Any exception from startService is discarded, so a failed reload leaves the screen
        // unaffected.
        try {
            startService(i)
        } catch (_: Exception) {
        }
    }

    // ---- overlay toggle ----

    private fun onToggleClicked() {
        // Without overlay permission this opens the system page for this package and returns; the
        // user must tap again after granting it.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, getString(R.string.toast_need_overlay_permission), Toast.LENGTH_SHORT).show()
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"),
                ),
            )
            return
        }

        // The flag is flipped as soon as the intent is sent, not when the service confirms it.
        if (OverlayRunner.isRunning) {
            startService(
                Intent(this, OverlayTickerService::class.java).apply {
                    action = "com.dalretix.action.STOP"
                },
            )
            OverlayRunner.isRunning = false
        } else {
            val i = Intent(this, OverlayTickerService::class.java).apply {
                action = "com.dalretix.action.START"
            }
            // START goes through startForegroundService, while STOP and RELOAD use plain
            // startService.
            startForegroundService(i)
            OverlayRunner.isRunning = true
        }
        refreshStatus()
    }

    private fun refreshStatus() {
        // Text, colour and button label all come from the same OverlayRunner.isRunning flag.
        statusText.text = getString(
            if (OverlayRunner.isRunning) R.string.status_running else R.string.status_idle,
        )
        statusText.setTextColor(
            if (OverlayRunner.isRunning) Palette.GREEN else Palette.FLAT,
        )
        toggleBtn.text = getString(
            if (OverlayRunner.isRunning) R.string.btn_stop_overlay else R.string.btn_start_overlay,
        )
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }

    /**
     * Pixels are truncated toward zero: 20 dp at density 2.0 gives 40 px, and at density 1.5 gives
     * 30 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
