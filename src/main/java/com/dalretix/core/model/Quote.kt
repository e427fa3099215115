/*
 * Holds one price snapshot, stamped at creation by default; direction flags read only change.
 */
package com.dalretix.core.model

data class Quote(
    val symbol: String,
    val name: String,
    val price: Double,
    val change: Double,
    val percent: Double,
    val timestamp: Long = System.currentTimeMillis(),
) {
    val isUp: Boolean get() = change > 0
    val isFlat: Boolean get() = change == 0.0
}
