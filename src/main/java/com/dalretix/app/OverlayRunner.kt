/*
 * Holds a process-wide running flag, volatile so threads see writes.
 */
package com.dalretix.app

/**
 * 浮窗运行状态开关。
 */
object OverlayRunner {
    @Volatile
    var isRunning = false
}
