package com.dalretix

import com.dalretix.app.MainActivity
import com.dalretix.tv.TvMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (see README), kept out of the plain test run: opens the phone screen (-Dapp=phone) or
 * the TV screen (-Dapp=tv) in Robolectric with the overlay permission granted as adb would, runs it
 * for -Dseconds (20) and prints the screen's and each overlay window's texts whenever they change.
 * -Dgateway=URL points the app at a quote gateway.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun run() {
        val host = Host(System.getProperty("gateway"))
        host.grantOverlay()
        val screen = if (System.getProperty("app") == "tv") TvMainActivity::class.java else MainActivity::class.java
        val activity = Robolectric.buildActivity(screen).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "20").toLong() * 1000
        var last = ""
        while (System.currentTimeMillis() < end) {
            host.idle(100)
            Thread.sleep(80)
            val now = (listOf("screen" to activity.window.decorView) + host.overlays().map { "overlay" to it })
                .joinToString("\n") { (name, v) -> "[$name] " + Host.texts(v).filter { it.isNotBlank() }.joinToString(" | ") }
            if (now != last) println(now + "\n")
            last = now
        }
    }
}
