package com.drarilio.tunnelcore

import android.content.Intent
import android.net.ConnectivityManager
import com.drarilio.standin.FrpServerStandIn
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ExitServiceTest {
    private val host = Host()
    private val frps = FrpServerStandIn()

    @After
    fun tearDown() {
        // The service is destroyed before the server closes. An @After method runs even after a
        // failed wait, so neither is left over for the next test.
        host.shutdown()
        frps.close()
    }

    /**
     * The counts must match exactly: after N dials, logins is N and exactly one connection is
     * held. An extra redial or a stale second connection makes the wait time out.
     */
    private fun connected(logins: Int) =
        host.notificationText() == "Connected" && frps.connected == 1 && frps.logins.get() == logins

    /**
     * These are Robolectric's captured log lines; the DNS test reads the last one to see what frpc
     * was started with.
     */
    private fun frpcStarts() = ShadowLog.getLogsForTag("FrpTunnel").map { it.msg }.filter { it.startsWith("frpc start") }

    @Test
    fun tunnelComesUpRedialsAfterADropAndStops() {
        ExitService.start(host.app, frps.toml())
        host.waitFor("connected") { connected(1) }
        assertTrue(host.metrics().contains(",CONNECTED,"))

        // After the drop the service must first show its backoff notice. Only then is a second
        // login expected.
        frps.dropAll()
        host.waitFor("reconnecting notice") { host.notificationText()?.startsWith("Reconnecting in") == true }
        assertTrue(host.metrics().contains(",DISCONNECTED,"))
        host.waitFor("reconnected") { connected(2) }

        ExitService.stop(host.app)
        host.waitFor("tunnel down") { frps.connected == 0 }
        // The service must end itself with stopSelf; the tunnel closing is not enough.
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
    }

    @Test
    fun rotateDnsRestartAndNetworkChangeEachRedial() {
        ExitService.start(host.app, frps.toml())
        host.waitFor("connected") { connected(1) }

        ExitService.rotate(host.app)
        host.waitFor("rotated") { connected(2) }

        ExitService.setDnsServers(host.app, listOf(" ", "9.9.9.9", "1.1.1.1"))
        host.waitFor("re-dialed for DNS") { connected(3) }
        assertTrue(frpcStarts().last().contains("dnsServer=9.9.9.9"))

        // There is no helper for this action, so the intent is sent as it stands; deliver() hands
        // it over like the others.
        host.app.startService(Intent(host.app, ExitService::class.java).setAction(ExitService.ACTION_RESTART_APP))
        host.waitFor("restarted") { connected(4) }

        // The host's next cellularUp() announces network 101 to every callback, because callbacks
        // are told once per netId.
        host.netId = 101 // the default network switches
        host.waitFor("re-dialed on the new network") { connected(5) }
    }

    @Test
    fun servingOffKeepsTheTunnelDownUntilOn() {
        ExitService.start(host.app, frps.toml())
        host.waitFor("connected") { connected(1) }

        ExitService.setServing(host.app, false)
        host.waitFor("paused") { frps.connected == 0 && host.notificationText() == "Proxy stopped" }
        ExitService.rotate(host.app)
        // A single delivery is enough to run the rotate. No wait is used, since the notice should
        // stay unchanged.
        host.deliver()
        assertEquals("Proxy stopped", host.notificationText()) // a rotate is ignored while paused

        ExitService.setServing(host.app, true)
        // One login after resuming makes two: the paused state dialed nothing.
        host.waitFor("resumed") { connected(2) }
    }

    @Test
    fun wrongTokenBacksOffWithoutCrashing() {
        // A refused login must lead to backoff and an ERROR row. The service keeps running.
        ExitService.start(host.app, frps.toml(clientToken = "wrong"))
        host.waitFor("backoff") { host.notificationText()?.startsWith("Reconnecting in") == true }
        assertTrue(frps.refusals.get() >= 1)
        assertTrue(host.metrics().contains(",ERROR,"))
        assertFalse(shadowOf(host.service!!.get()).isStoppedBySelf)
    }

    @Test
    fun startWithoutTomlStopsOrRevivesFromTheFile() {
        // With no TOML given and no file saved, the service stops itself and says why.
        ExitService.start(host.app)
        host.deliver()
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
        assertEquals("No configuration: stopped", host.notificationText())

        // Once the file exists, a bare start reads it instead of stopping.
        ExitService.configFile(host.app).writeText(frps.toml())
        ExitService.start(host.app)
        host.waitFor("revived from frpc.toml") { connected(1) }
    }

    @Test
    fun frpcConfigWithoutServerOrTokenFailsTheStart() {
        val tunnel = FrpTunnel(host.app)
        // The first config lacks serverAddr and the second lacks the token; each must fail before
        // anything runs.
        assertThrows(IOException::class.java) { tunnel.start("serverPort = 7000\nauth.token = \"t\"\n") }
        assertThrows(IOException::class.java) { tunnel.start("serverAddr = \"127.0.0.1\"\n") }
        assertFalse(tunnel.running)
        tunnel.stop() // harmless when nothing runs
    }

    @Test
    fun lostCellularIsDroppedThoughTheSystemHandsAnotherObjectForIt() {
        val cell = CellularNetwork(host.app).apply { start() }
        host.cellularUp()
        assertTrue(cell.available)
        // This is a fresh Network object carrying the same netId as the one announced. It must
        // still count as the lost cellular.
        shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onLost(ShadowNetwork.newInstance(host.netId)) }
        assertFalse(cell.available)
        cell.stop()
    }

    @Test
    fun frpcTomlKeysAreReadFromTopLevelAndTables() {
        // Comment lines are skipped and quotes are stripped, while a "#" inside quotes is kept.
        // Keys under [auth] and [[proxies]] take the table name as a prefix.
        val conf = FrpTunnel.parseToml("# c\nserverAddr = \"h\"\nserverPort = 7001\n[auth]\ntoken = \"a#b\"\n[[proxies]]\nname = \"p\"\n")
        assertEquals(mapOf("serverAddr" to "h", "serverPort" to "7001", "auth.token" to "a#b", "proxies.name" to "p"), conf)
    }

    @Test
    fun dnsServerIsMergedAtTopLevelAndSanitized() {
        val toml = "serverAddr = \"x\"\ndnsServer = \"8.8.8.8\"\n[auth]\n  dnsServer = \"1.1.1.1\"\n"
        // Top-level and indented dnsServer lines are both removed. A single top-level line leads,
        // holding the first non-blank server with the quote and newline cut away. An empty list
        // leaves no dnsServer at all.
        assertEquals("dnsServer = \"9.9.9.9\"\nserverAddr = \"x\"\n[auth]", ExitService.mergeDnsServer(toml, " ,9.9.9.9\"\n,1.1.1.1").trimEnd())
        assertEquals("serverAddr = \"x\"\n[auth]", ExitService.mergeDnsServer(toml, "").trimEnd())
    }

    @Test
    fun schedulesFloorsBackoffAndKillSwitchRules() {
        // 100 000 plus three steps of 120 000 gives 460 000, the first value past 400 000. When
        // now equals the start, one step is still taken: 220 000.
        assertEquals(460_000L, ExitService.advancePastNow(100_000L, 120_000L, 400_000L))
        assertEquals(220_000L, ExitService.advancePastNow(100_000L, 120_000L, 100_000L))
        // A 3-minute interval is raised to the floor, expected here as 15. A negative interval
        // gives 0.
        assertEquals(15, ExitService.flooredIntervalMinutes(3, ExitService.MIN_REBOOT_MIN))
        assertEquals(0, ExitService.flooredIntervalMinutes(-1, ExitService.MIN_REBOOT_MIN))
        assertEquals(60_000L, ExitService.superviseNextBackoffMs(32_000L))
        assertEquals(60_000L, ExitService.superviseWaitMs(59_000L, 5_000L))
        // 300 001 ms is just past five minutes, enough to reset the backoff.
        assertTrue(ExitService.superviseBackoffResets(300_001L))
        val hour = ExitService.KILL_AFTER_MS
        // Contact is stale only when both contact times are 0 and more than KILL_AFTER_MS has
        // passed; either time being set keeps it fresh.
        assertTrue(ExitService.contactStale(hour + 1, 0L, 0L))
        assertFalse(ExitService.contactStale(hour + 1, 1L, 0L))
        assertFalse(ExitService.contactStale(hour + 1, 0L, 1L))
    }
}
