package com.drarilio.exitnode

import android.Manifest
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.drarilio.standin.BackendStandIn
import com.drarilio.standin.FrpServerStandIn
import com.drarilio.tunnelcore.DevicePoller
import com.drarilio.tunnelcore.ExitService
import com.drarilio.tunnelcore.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()
    private val frps = FrpServerStandIn()
    private val backend = BackendStandIn("4821", frps)
    /**
     * setup() runs create, start and resume, so the views exist.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun tearDown() {
        // Host first, then the backend, then the frp server it depends on.
        host.shutdown()
        backend.close()
        frps.close()
    }

    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Only shown views, so the proxy button hidden while unpaired is not on screen.
     */
    private fun screen() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun tap(label: String) = views().filterIsInstance<Button>().first { it.text == label }.performClick()

    private fun pair(pin: String) {
        views().filterIsInstance<EditText>().single().setText(pin)
        tap("Pair")
    }

    @Test
    fun pinPairsStartsTheTunnelAndTheProxyButtonTogglesServing() {
        assertTrue(screen().contains("Not paired"))
        pair("4821")
        host.waitFor("paired") { screen().contains("Connected") }
        assertEquals(frps.toml(), ExitService.configFile(activity).readText())
        assertEquals(backend.apiBase, host.prefs().getString(DevicePoller.KEY_API_BASE, null))
        assertTrue(host.prefs().getString(DevicePoller.KEY_DEVICE_TOKEN, null)!!.isNotEmpty())
        host.waitFor("tunnel up") { frps.connected == 1 && host.notificationText() == "Connected" }

        tap("Stop proxy")
        // Stopping the proxy drops the frp client.
        host.waitFor("proxy stopped") { frps.connected == 0 && screen().contains("Start proxy") }
        // The change reaches the backend only through the SettingsSync queue on a later exchange.
        host.waitFor("the change queued for the backend") { backend.setting(DevicePoller.SERVING) == false }
    }

    @Test
    fun wrongOrEmptyPinShowsTheError() {
        pair("")
        assertEquals("Enter the PIN from the dashboard", views().filterIsInstance<EditText>().single().error)
        // An empty PIN returns before any thread, so no network callback was ever registered.
        assertTrue(shadowOf(host.app.getSystemService(android.net.ConnectivityManager::class.java)).networkCallbacks.isEmpty())

        pair("1111")
        host.waitFor("refused") { screen().contains("Pairing failed") }
        assertTrue(screen().contains("Invalid or expired PIN"))
        // A failed pairing writes no config.
        assertFalse(ExitService.configFile(activity).exists())
    }

    @Test
    fun noCellularFailsThePairing() {
        // No cellular network exists here, so this gives up after 1 s.
        val r = Pairing.pairOverCellular(activity, "4821", "phone", timeoutSec = 1)
        assertEquals(Pairing.Result(false, error = "No mobile data network"), r)
    }

    @Test
    fun pairReplyRules() {
        // A JSON error is used as given; a non-JSON non-2xx reply names the HTTP code. A 200
        // without frpc_toml is "no config", and a blank device token ends up null.
        assertEquals("Bad PIN", Pairing.parsePairResponse(403, """{"error":"Bad PIN"}""").error)
        assertEquals("Pairing failed (HTTP 502)", Pairing.parsePairResponse(502, "<html>").error)
        assertEquals("Server returned no config.", Pairing.parsePairResponse(200, "oops").error)
        assertEquals("Server returned no config.", Pairing.parsePairResponse(200, """{"phone_id":"p"}""").error)
        val ok = Pairing.parsePairResponse(200, """{"frpc_toml":"t","phone_id":"p","device_token":" "}""")
        assertEquals(Pairing.Result(true, "t", "p", null, null), ok)
    }

    @Test
    fun hardwareIdFallsBackToAndroidIdWhereImeiIsUnreadable() {
        // Even with READ_PHONE_STATE granted, the ID comes from ANDROID_ID here.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals(HardwareId.Id("a1b2", "android_id"), HardwareId.read(host.app))
    }
}
