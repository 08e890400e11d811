package com.drarilio.exitnode

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.drarilio.standin.BackendStandIn
import com.drarilio.standin.FrpServerStandIn
import com.drarilio.tunnelcore.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * README's start: runs the app in its host, Robolectric. It starts the stand-ins (the frp server,
 * and the pairing service and backend, which issues the PIN -Dstandin.pin), launches MainActivity,
 * types the PIN -Dpin, taps Pair with cellular up, and prints the screen before and after and the
 * tunnel's notification.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    /**
     * A view and all its descendants, depth first, root first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun print(label: String, root: View) {
        println("--- $label")
        views(root).filterIsInstance<TextView>().filter { it.isShown }.forEach { v ->
            val error = (v as? EditText)?.error?.let { "  (error: $it)" } ?: ""
            // An EditText prints as [text], or [hint] when empty, plus any error; a Button prints
            // as <label>.
            println(if (v is EditText) "[${v.text.ifEmpty { v.hint }}]$error" else if (v is Button) "<${v.text}>" else v.text)
        }
    }

    @Test
    fun run() = FrpServerStandIn().use { frps ->
        BackendStandIn(System.getProperty("standin.pin", "123456"), frps).use {
            val host = Host()
            val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
            print("screen before", root)
            // The screen holds exactly one EditText, since single() throws otherwise. With the
            // empty default PIN, the activity shows the enter-PIN error and starts no pairing.
            views(root).filterIsInstance<EditText>().single().setText(System.getProperty("pin", ""))
            val pair = views(root).filterIsInstance<Button>().first { it.text == "Pair" }
            pair.performClick()
            // Pair stays disabled until the result is applied, so re-enabling marks the end. After
            // an empty PIN it was never disabled.
            host.waitFor("the pairing's answer") { pair.isEnabled }
            // Only a successful pairing saves device_token, so the tunnel is awaited only then.
            if (host.prefs().contains("device_token")) host.waitFor("the tunnel") { host.notificationText() == "Connected" }
            print("screen after", root)
            println("--- tunnel notification: ${host.notificationText() ?: "(none)"}")
            host.shutdown()
        }
    }
}
