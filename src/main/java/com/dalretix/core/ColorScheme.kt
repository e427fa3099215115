package com.dalretix.core

enum class ColorScheme {
    /** West: green = up (default) */
    WEST,
    /** East: red = up */
    EAST;

    companion object {
        /**
         * A null or unknown name falls back to WEST.
         */
        fun fromName(n: String?): ColorScheme = entries.firstOrNull { it.name == n } ?: WEST
    }
}
