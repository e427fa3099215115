/*
 * Backs a RecyclerView of watchlist rows by combining the ticker order with separately submitted
 * quote and alert maps, both keyed by symbol. Each submit or set method swaps in its data and
 * rebinds every row, so quotes, alerts and scheme can arrive in any order. Rows whose symbol has
 * no quote yet show a placeholder. Drag reordering goes through moveItem, which changes the list
 * in place, and commitOrder then passes a copy of the final order to onOrderChanged.
 */
package com.dalretix.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalretix.core.ColorScheme
import com.dalretix.core.model.Quote
import com.dalretix.core.model.Ticker
import java.util.Locale

/** Watchlist row list. Holds latest quotes & which symbols have alerts, rebinds on demand. */
class WatchlistAdapter(
    private val onBell: (Ticker) -> Unit,
    private val onOrderChanged: (List<Ticker>) -> Unit
) : RecyclerView.Adapter<WatchlistAdapter.VH>() {

    /**
     * Sole source of row order and count. currentItems and commitOrder hand out toList copies, so
     * holders of those lists never see later moves.
     */
    private val items = mutableListOf<Ticker>()
    private var quotes: Map<String, Quote> = emptyMap()
    private var alerts: Map<String, Double> = emptyMap()
    private var scheme: ColorScheme = ColorScheme.WEST

    fun submitTickers(list: List<Ticker>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    fun submitQuotes(q: Map<String, Quote>) { quotes = q; notifyDataSetChanged() }
    fun submitAlerts(a: Map<String, Double>) { alerts = a; notifyDataSetChanged() }
    fun setScheme(s: ColorScheme) { scheme = s; notifyDataSetChanged() }
    fun currentItems(): List<Ticker> = items.toList()

    /**
     * Out-of-range indices return false and leave the list untouched. Moving 0 to 2 in [A,B,C]
     * removes A and reinserts it at 2, giving [B,C,A]. The listener is not told until commitOrder.
     */
    fun moveItem(from: Int, to: Int): Boolean {
        if (from < 0 || to < 0 || from >= items.size || to >= items.size) return false
        val item = items.removeAt(from)
        items.add(to, item)
        notifyItemMoved(from, to)
        return true
    }

    fun commitOrder() = onOrderChanged(items.toList())

    /**
     * Up and down colours swap with the scheme: WEST shows rises in GREEN, and any other scheme
     * shows them in RED.
     */
    private fun upColor() = if (scheme == ColorScheme.WEST) Palette.GREEN else Palette.RED
    private fun downColor() = if (scheme == ColorScheme.WEST) Palette.RED else Palette.GREEN

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.rowName)
        val symbol: TextView = v.findViewById(R.id.rowSymbol)
        val price: TextView = v.findViewById(R.id.rowPrice)
        val pct: TextView = v.findViewById(R.id.rowPct)
        val bell: TextView = v.findViewById(R.id.rowBell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_watchlist, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val t = items[position]
        holder.name.text = t.name
        holder.symbol.text = t.symbol
        val q = quotes[t.symbol]
        if (q == null) {
            holder.price.text = "…"
            holder.price.setTextColor(0xFFE2E8F0.toInt())
            holder.pct.text = ""
            holder.pct.setTextColor(Palette.FLAT)
        } else {
            holder.price.text = String.format(Locale.US, "%.2f", q.price)
            // A plus sign is added only for positive values, because negatives already format with
            // their minus. For example, 1.234 gives "+1.23%", -0.5 gives "-0.50%", and 0 gives
            // "0.00%".
            holder.pct.text = String.format(Locale.US, "%s%.2f%%", if (q.percent > 0) "+" else "", q.percent)
            // The colour is chosen from change, not percent, and both the price and percent texts
            // use it.
            val c = when {
                q.change > 0 -> upColor()
                q.change < 0 -> downColor()
                else -> Palette.FLAT
            }
            holder.price.setTextColor(c)
            holder.pct.setTextColor(c)
        }
        val hasAlert = alerts.containsKey(t.symbol)
        // The bell stays visible but is dimmed when the symbol has no alert entry. Only the key's
        // presence matters; the alert value isn't shown.
        holder.bell.alpha = if (hasAlert) 1.0f else 0.45f
        // The listener is reset on every bind, so a recycled holder reports the ticker of its
        // current row.
        holder.bell.setOnClickListener { onBell(t) }
    }
}
