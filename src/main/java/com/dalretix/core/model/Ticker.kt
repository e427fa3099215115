/*
 * Identifies a watchlist instrument by symbol, display name and market.
 */
package com.dalretix.core.model

data class Ticker(val symbol: String, val name: String, val market: Market)
