package com.drarilio.tunnelcore

import android.net.Network
import com.drarilio.exitnode.Pairing
import com.drarilio.standin.BackendStandIn
import com.drarilio.standin.FrpServerStandIn
import com.drarilio.tunnelcore.DevicePoller.Companion.CMD_FIND_PHONE
import com.drarilio.tunnelcore.DevicePoller.Companion.CMD_REBOOT
import com.drarilio.tunnelcore.DevicePoller.Companion.CMD_RESTART_APP
import com.drarilio.tunnelcore.DevicePoller.Companion.CMD_ROTATE
import com.drarilio.tunnelcore.DevicePoller.Companion.POLL_INTERVAL_MS
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DevicePollerTest {
    private val host = Host()

    @After
    fun tearDown() = host.shutdown()

    /**
     * Zero means no state has been accepted yet.
     */
    private fun hb() = host.prefs().getLong(ExitService.KEY_LAST_HB_MS, 0L)

    @Test
    fun webAppSettingsAndCommandsReachThePhoneAndQueuedChangesReachTheWebApp() {
        FrpServerStandIn().use { frps -> BackendStandIn("4821", frps).use { backend ->
            backend.set(ExitService.KEY_DNS, "9.9.9.9")
            backend.set(ExitService.KEY_INTERVAL_MIN, 10)
            // The phone's 30 is changed and queued locally, so the server's 60 must not be applied
            // and 30 must reach the backend.
            backend.set(ExitService.KEY_REBOOT_MIN, 60) // the server's older value
            listOf(CMD_ROTATE, CMD_FIND_PHONE, CMD_RESTART_APP, CMD_REBOOT).forEach { backend.command(it) }
            ExitService.setRebootInterval(host.app, 30)
            SettingsSync.queuePush(host.app, ExitService.KEY_REBOOT_MIN, 30)

            var paired: Pairing.Result? = null
            // Pairing blocks on the network, so it runs on its own thread, as in the activity.
            val pairing = thread { paired = Pairing.pairOverCellular(host.app, "4821", "test phone") }
            host.waitFor("paired") { !pairing.isAlive }
            val r = paired!!
            host.prefs().edit().putString(DevicePoller.KEY_API_BASE, r.apiBase)
                .putString(DevicePoller.KEY_DEVICE_TOKEN, r.deviceToken)
                .putString(DevicePoller.KEY_PHONE_ID, r.phoneId).commit()
            ExitService.start(host.app, r.frpcToml)

            // The heartbeat is written only after the backend accepted a state.
            host.waitFor("first exchange") { hb() > 0 && backend.states.isNotEmpty() }
            assertEquals("9.9.9.9", host.prefs().getString(ExitService.KEY_DNS, null))
            assertEquals(10, host.prefs().getInt(ExitService.KEY_INTERVAL_MIN, 0))
            assertEquals(30, host.prefs().getInt(ExitService.KEY_REBOOT_MIN, 0))
            assertEquals(30, backend.setting(ExitService.KEY_REBOOT_MIN))
            assertNull(SettingsSync.snapshot(host.app))
            assertEquals("127.0.0.1", backend.states.first().getString("exit_ip"))
            // Each of the four queued commands reaches the service as a broadcast.
            assertTrue(host.broadcasts().containsAll(listOf(ExitService.ACTION_ROTATE_NOW, ExitService.ACTION_FIND_PHONE,
                ExitService.ACTION_RESTART_APP_NOW, ExitService.ACTION_REBOOT_NOW)))

            // The exit IP stayed the same after the rotate: the service warns that rotation is unavailable.
            val firstHb = hb()
            // Forces another exchange, whose unchanged exit IP reports the rotate as failed.
            ExitService.pushStateNow(host.app)
            host.waitFor("rotation warning") { host.notificationText(2) != null && hb() > firstHb }

            backend.set(DevicePoller.SERVING, false)
            ExitService.pushStateNow(host.app)
            host.waitFor("serving off from the web app") {
                !ExitService.servingEnabled(host.app) && host.notificationText() == "Proxy stopped" && frps.connected == 0
            }
            // A dial that the pause cut short neither reports "Connected" nor stays up afterwards.
            Thread.sleep(500)
            assertEquals("Proxy stopped", host.notificationText())
            assertEquals(0, frps.connected)
        } }
    }

    /** A backend as the poller sees it, answering with [config] and [ip]. */
    private class FakeHttp(var config: String = "{}", var ip: String = "10.0.0.1") : DeviceHttp {
        var gets = 0
        var postCode = 200
        val posts = ArrayList<JSONObject>()
        override fun getJson(net: Network, url: String, token: String): String {
            gets++
            return config.ifEmpty { throw IOException("unreachable") }
        }
        override fun postJson(net: Network, url: String, token: String, json: String): Pair<Int, String> {
            posts += JSONObject(json)
            return Pair(postCode, "")
        }
        override fun fetchText(net: Network, url: String) = ip
    }

    private val cell = object : CellularNetwork(host.app) {
        // A network is always available, so only the credentials gate contact.
        override fun network(): Network = ShadowNetwork.newInstance(7)
    }

    private fun pairedPrefs() = host.prefs().edit().putString(DevicePoller.KEY_API_BASE, "https://b")
        .putString(DevicePoller.KEY_DEVICE_TOKEN, "t").putString(DevicePoller.KEY_PHONE_ID, "p").commit()

    @Test
    fun unpairedWaitsAndUnreachableBackendKeepsTheLoopGoingWithoutContact() = runTest {
        val http = FakeHttp(config = "")
        val job = launch { DevicePoller(host.app, cell, {}, {}, http).runLoop() }
        // Unpaired: the loop only waits, so no request is made.
        advanceTimeBy(POLL_INTERVAL_MS)
        assertEquals(0, http.gets)

        pairedPrefs()
        advanceTimeBy(3 * POLL_INTERVAL_MS)
        // A failed exchange still waits a full interval, so 90 s gives at least three attempts.
        assertTrue(http.gets >= 3)
        assertEquals(0L, hb())

        // A non-JSON config fails in parsing, again without a heartbeat.
        http.config = "not json"
        advanceTimeBy(POLL_INTERVAL_MS)
        assertEquals(0L, hb())
        job.cancel()
    }

    @Test
    fun rotationResultPendingSettingsAndRejectedStateRules() = runTest {
        pairedPrefs()
        val results = ArrayList<Boolean>()
        var rotates = 0
        val settings = """"settings":{"${ExitService.KEY_REBOOT_MIN}":20,"serving":true,""" +
            """"${ExitService.KEY_DNS}":"9.9.9.9, 1.1.1.1","${ExitService.KEY_INTERVAL_MIN}":1}"""
        val http = FakeHttp(config = """{"ip_url":"https://b/ip","commands":["rotate"],$settings}""")
        SettingsSync.queuePush(host.app, ExitService.KEY_REBOOT_MIN, 45)
        // The first state post is rejected.
        http.postCode = 500
        val job = launch { DevicePoller(host.app, cell, { rotates++ }, { results += it }, http).runLoop() }
        // Runs only the first exchange, at virtual time zero.
        runCurrent()
        // A rejected state keeps the queue and records no contact; the queued setting is not overwritten.
        assertEquals(45, SettingsSync.snapshot(host.app)!!.getInt(ExitService.KEY_REBOOT_MIN))
        assertEquals(0, host.prefs().getInt(ExitService.KEY_REBOOT_MIN, 0))
        assertEquals(0L, hb())
        // Settings the phone keeps in another form are applied once; serving is already on.
        assertEquals("9.9.9.9,1.1.1.1", host.prefs().getString(ExitService.KEY_DNS, null))
        assertEquals(ExitService.MIN_ROTATE_MIN, host.prefs().getInt(ExitService.KEY_INTERVAL_MIN, 0))
        // Drains the service starts the first exchange recorded, so later checks see only new
        // ones.
        while (shadowOf(host.app).nextStartedService != null) Unit

        http.postCode = 200
        http.config = """{"ip_url":"https://b/ip","commands":["rotate"],$settings}"""
        // One past the interval, so exactly the second exchange runs; it finds the same IP after
        // the first rotate, reported as false.
        advanceTimeBy(POLL_INTERVAL_MS + 1) // same exit IP after the rotate
        // Settings already applied start nothing the second time.
        assertNull(shadowOf(host.app).nextStartedService)
        assertEquals(listOf(false), results)
        assertNull(SettingsSync.snapshot(host.app))
        assertTrue(hb() > 0)

        // No command this time; the new IP reports the second rotate as true.
        http.config = """{"ip_url":"https://b/ip"}"""
        http.ip = "10.0.0.2"
        advanceTimeBy(POLL_INTERVAL_MS + 1) // a new exit IP after the second rotate
        assertEquals(listOf(false, true), results)
        assertEquals(2, rotates)
        job.cancel()
    }
}
