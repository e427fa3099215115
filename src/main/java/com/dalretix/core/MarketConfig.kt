package com.dalretix.core

/** Name of the shared preferences file. */
object MarketConfig {
    /**
     * QuoteRepository also reads the gateway URL from this file.
     */
    const val PREFS = "dalretix_prefs"
}
