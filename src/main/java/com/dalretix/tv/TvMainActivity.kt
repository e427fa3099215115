/*
 * Builds the TV home screen in code: a vertical column with a title, a subtitle, a
 * remote-focusable button that toggles TickerOverlayService, and a four-column grid of fixed
 * sample cards. tickerButton is shared so the label can be recomputed from overlay permission and
 * isRunning() in onCreate and on each onResume, while clicks set it directly.
 */
package com.dalretix.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * TV 主界面:深色背景、标题、底部跑马灯开关按钮与 4 列行情卡片网格。
 */
class TvMainActivity : Activity() {

    // 配色
    private val BG = Color.parseColor("#090D16")
    private val ACCENT = Color.parseColor("#10B981")
    private val TEXT1 = Color.parseColor("#E5E7EB")
    private val TEXT2 = Color.parseColor("#6B7280")
    private val SURFACE = Color.parseColor("#111827")

    private var tickerButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 10 英尺 UI:根布局
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(BG)
            setPadding(dp(48), dp(32), dp(48), dp(16))
        }

        // 标题
        root.addView(TextView(this).apply {
            text = "DalreTix TV"
            textSize = 48f
            setTextColor(TEXT1)
            typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        root.addView(TextView(this).apply {
            text = "实时行情 · Android TV"
            textSize = 20f
            setTextColor(TEXT2)
            setPadding(0, dp(8), 0, dp(28))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // 开启/关闭底部跑马灯按钮(遥控器可达,带授权提示)
        val tickerBtn = TextView(this).apply {
            textSize = 22f
            setTextColor(TEXT1)
            typeface = Typeface.DEFAULT_BOLD
            // Both flags are needed for D-pad focus and the remote's select key to reach this
            // view.
            isFocusable = true; isClickable = true
            setPadding(dp(20), dp(12), dp(20), dp(12))
            background = btnBg(focused = false)
            // Swaps the background on focus change, since this plain drawable has no focused state
            // of its own.
            setOnFocusChangeListener { _, hasFocus -> background = btnBg(hasFocus) }
            setOnClickListener { toggleTicker() }
        }
        tickerButton = tickerBtn
        root.addView(tickerBtn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(20)
        })
        // Must run after tickerButton is assigned, otherwise updateTickerButton returns without
        // setting a label.
        updateTickerButton()

        // 行情卡片网格(GridLayoutManager,4 列)
        val rv = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@TvMainActivity, 4)
            adapter = GridAdapter(ACCENT, TEXT1, TEXT2, SURFACE)
            setPadding(dp(8), dp(8), dp(8), dp(8))
            // Lets cards draw into the padding area instead of being clipped at it.
            clipToPadding = false
        }
        root.addView(rv, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(root)

        // Gives the remote an initial focus target, which also fires the listener that applies the
        // focused background.
        tickerButton?.requestFocus()
    }

    /**
     * Refreshes the label on return, for example after overlay permission was granted or the
     * service stopped elsewhere.
     */
    override fun onResume() { super.onResume(); updateTickerButton() }

    private fun updateTickerButton() {
        val b = tickerButton ?: return
        // Permission is checked first, so without it the label shows the authorization prompt even
        // if the service is running.
        b.text = when {
            !Settings.canDrawOverlays(this) -> "需 adb 授权悬浮窗"
            TickerOverlayService.isRunning() -> "关闭底部跑马灯"
            else -> "开启底部跑马灯"
        }
    }

    /**
     * Starts or stops the overlay service based on isRunning(); the label is set to the requested
     * state right away rather than re-read from the service.
     */
    private fun toggleTicker() {
        // 无悬浮窗权限时只提示授权
        if (!Settings.canDrawOverlays(this)) {
            tickerButton?.text = "需 adb 授权悬浮窗"
            return
        }
        val i = Intent(this, TickerOverlayService::class.java)
        if (TickerOverlayService.isRunning()) {
            // Stopping is sent as a STOP action through the same startForegroundService call used
            // for starting.
            i.action = "com.dalretix.tv.action.STOP"
            startForegroundService(i)
            tickerButton?.text = "开启底部跑马灯"
        } else {
            startForegroundService(i)
            tickerButton?.text = "关闭底部跑马灯"
        }
    }

    /**
     * Focused buttons get the ACCENT fill and a thicker white border; unfocused ones use the
     * SURFACE fill with a TEXT2 border.
     */
    private fun btnBg(focused: Boolean): GradientDrawable = GradientDrawable().apply {
        setColor(if (focused) ACCENT else SURFACE)
        setStroke(dp(if (focused) 3 else 2), if (focused) Color.WHITE else TEXT2)
        cornerRadius = dp(8).toFloat()
    }

    /**
     * Converts dp to pixels by truncation, e.g. dp(3) at density 1.5 gives 4, not 5.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Serves a fixed list of eight sample quotes; colors are passed in because this nested class
     * cannot read the activity's fields.
     */
    private class GridAdapter(
        private val accent: Int, private val t1: Int, private val t2: Int, private val bg: Int,
    ) : RecyclerView.Adapter<GridAdapter.VH>() {

        // 占位数据
        private val sample = listOf(
            Triple("贵州茅台", "sh600519", "+1.24%"),
            Triple("比特币", "BTCUSDT", "+2.08%"),
            Triple("COMEX黄金", "hf_GC", "-0.36%"),
            Triple("苹果", "gb_aapl", "+0.85%"),
            Triple("腾讯控股", "rt_hk00700", "+1.02%"),
            Triple("纳斯达克指数", "gb_\$ixic", "-0.11%"),
            Triple("美元人民币", "fx_susdcny", "+0.05%"),
            Triple("上证指数", "sh000001", "+0.42%"),
        )

        // Builds each card programmatically, converting dp by hand with the parent's density since
        // the activity's dp() is not reachable here.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val d = parent.resources.displayMetrics.density
            val card = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(bg)
                setPadding((16 * d).toInt(), (12 * d).toInt(), (16 * d).toInt(), (12 * d).toInt())
            }
            val title = TextView(parent.context).apply {
                textSize = 18f; setTextColor(t1); typeface = Typeface.DEFAULT_BOLD
            }
            val sub = TextView(parent.context).apply { textSize = 13f; setTextColor(t2) }
            val pct = TextView(parent.context).apply {
                textSize = 16f; setTextColor(accent); typeface = Typeface.DEFAULT_BOLD
            }
            card.addView(title)
            card.addView(sub)
            card.addView(pct)
            // Width is 200 dp, e.g. 400 px at density 2.0; these params are kept on the holder and
            // applied on each bind.
            val lp = LinearLayout.LayoutParams((200 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.setMargins((8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
            return VH(card, title, sub, pct, lp)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // With getItemCount equal to sample.size the modulo returns position unchanged; only a
            // larger count would wrap, e.g. 9 to 1.
            val (name, code, p) = sample[position % sample.size]
            holder.name.text = name
            holder.code.text = code
            // Every percentage, negative ones included, is drawn in the accent color set when the
            // view was created.
            holder.pct.text = p
            holder.itemView.layoutParams = holder.lp
        }

        override fun getItemCount(): Int = sample.size

        class VH(
            item: LinearLayout,
            val name: TextView, val code: TextView, val pct: TextView,
            val lp: LinearLayout.LayoutParams,
        ) : RecyclerView.ViewHolder(item)
    }
}
