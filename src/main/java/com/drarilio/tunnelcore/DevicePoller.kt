package com.drarilio.tunnelcore

import android.content.Context
import android.net.Network
import android.util.Log

import kotlinx.coroutines.delay

import org.json.JSONObject

import java.io.IOException

/**
 * Reports the phone's state to the backend over cellular and takes the web app's settings and
 * commands, once at start and then every [POLL_INTERVAL_MS], until its job is cancelled.
 *
 * [onRemoteRotate] gets a relayed rotate command; [onRotationResult] gets, on the exchange after
 * it, whether the exit IP changed (true) or stayed the same (false).
 */
class DevicePoller(
    private val context: Context,
    private val cell: CellularNetwork,
    private val onRemoteRotate: () -> Unit,
    private val onRotationResult: (Boolean) -> Unit,
    private val http: DeviceHttp = NetworkDeviceHttp,
) {
    private val TAG = "DevicePoller"
    private val prefs = context.getSharedPreferences(ExitService.PREFS, Context.MODE_PRIVATE)

    suspend fun runLoop() {
        while (true) {
            // Read on every pass, so credentials saved after the loop started are picked up
            // without restarting it.
            val base = prefs.getString(KEY_API_BASE, null)
            val token = prefs.getString(KEY_DEVICE_TOKEN, null)
            val phoneId = prefs.getString(KEY_PHONE_ID, null)
            val net = cell.network()
            // Any missing credential or no cellular network means no contact at all, just a retry
            // after WAIT_MS (5 s).
            if (base.isNullOrBlank() || token.isNullOrBlank() || phoneId.isNullOrBlank() || net == null) {
                Log.d(TAG, "not paired or no cellular network yet — waiting")
                delay(WAIT_MS)
                continue
            }
            try {
                exchange(net, base.trimEnd('/'), token, phoneId)
            } catch (e: Exception) {
                // A failed exchange never ends the loop; the kill-switch watches the silence.
                Log.w(TAG, "exchange failed: ${e.message}")
            }
            // The pause follows the exchange, so passes are 30 s plus the exchange time apart.
            // Cancelling the job ends the loop in this delay.
            delay(POLL_INTERVAL_MS)
        }
    }

    /** One round trip: read settings and commands, apply and relay them, post the state. */
    private fun exchange(net: Network, base: String, token: String, phoneId: String) {
        // A non-JSON reply throws here, so nothing below runs and no heartbeat is recorded.
        val reply = JSONObject(http.getJson(net, base + PATH_CONFIG, token))
        // A failed exit-IP fetch does not abort the exchange; exitIp is then null and the state
        // posts JSON null.
        val exitIp = reply.optString("ip_url").takeIf { it.isNotEmpty() }?.let { url ->
            runCatching { http.fetchText(net, url).trim() }
                .onFailure { Log.w(TAG, "exit IP: ${it.message}") }
                .getOrNull()
        }
        // The exit IP when a rotate was relayed (kept in prefs, as pollers are replaced often).
        val before = prefs.getString(KEY_IP_BEFORE_ROTATE, null)
        // A rotation is judged only when both IPs are known, so a failed fetch leaves it for a
        // later exchange. The key is removed before the callback, so each rotate reports once.
        if (before != null && exitIp != null) {
            prefs.edit().remove(KEY_IP_BEFORE_ROTATE).apply()
            onRotationResult(exitIp != before)
        }
        // Settings are applied before commands and before the state is built, so the posted state
        // already reflects them.
        reply.optJSONObject("settings")?.let { applySettings(it) }
        reply.optJSONArray("commands")?.let { c -> for (i in 0 until c.length()) relay(c.optString(i), exitIp) }

        // The queue is snapshotted before posting; only this snapshot is passed to clearSent after
        // a 2xx.
        val pending = SettingsSync.snapshot(context)
        val state = currentSettings()
            .put("phone_id", phoneId)
            .put("exit_ip", exitIp ?: JSONObject.NULL)
        if (pending != null) {
            state.put("pending", pending).put("pending_ages_ms", SettingsSync.agesMs(context, pending))
        }
        val (code, body) = http.postJson(net, base + PATH_STATE, token, state.toString())
        // A rejected state throws, so the queue is kept and no contact is recorded.
        if (code !in 200..299) throw IOException("state push: HTTP $code $body")
        if (pending != null) SettingsSync.clearSent(context, pending)
        // The heartbeat is written only after the backend accepted the state; it is what the
        // kill-switch measures silence against.
        prefs.edit().putLong(ExitService.KEY_LAST_HB_MS, System.currentTimeMillis()).apply()
    }

    /** The phone's own settings, under the names the backend uses. */
    private fun currentSettings(): JSONObject = JSONObject()
        .put(SERVING, ExitService.servingEnabled(context))
        .put(ExitService.KEY_INTERVAL_MIN, prefs.getInt(ExitService.KEY_INTERVAL_MIN, 0))
        .put(ExitService.KEY_REBOOT_MIN, prefs.getInt(ExitService.KEY_REBOOT_MIN, 0))
        .put(ExitService.KEY_APP_RESTART_MIN, prefs.getInt(ExitService.KEY_APP_RESTART_MIN, 0))
        .put(ExitService.KEY_DNS, prefs.getString(ExitService.KEY_DNS, "") ?: "")

    /** Applies each desired setting that differs from the phone's own, unless a local change of
     *  it is still waiting in [SettingsSync]: that one wins until the server confirms it. */
    private fun applySettings(desired: JSONObject) {
        // Only keys the phone reports are considered; any other desired key is ignored.
        val mine = currentSettings()
        val pending = SettingsSync.snapshot(context) ?: JSONObject()
        // A key with a queued local change is skipped, so the server's older value cannot
        // overwrite it.
        desired.keys().forEach { k ->
            if (!mine.has(k) || pending.has(k)) return@forEach
            // The desired value in the form the phone stores it, so an unchanged one is applied once.
            val stored = when (k) {
                // Compared in the floored form the phone keeps, so a desired 1 below the minimum
                // matches the stored minimum and isn't reapplied every exchange.
                ExitService.KEY_INTERVAL_MIN ->
                    ExitService.flooredIntervalMinutes(desired.getInt(k), ExitService.MIN_ROTATE_MIN)
                ExitService.KEY_REBOOT_MIN ->
                    ExitService.flooredIntervalMinutes(desired.getInt(k), ExitService.MIN_REBOOT_MIN)
                ExitService.KEY_APP_RESTART_MIN ->
                    ExitService.flooredIntervalMinutes(desired.getInt(k), ExitService.MIN_APP_RESTART_MIN)
                ExitService.KEY_DNS -> dnsList(desired.getString(k)).joinToString(",")
                else -> desired.opt(k)
            }
            // An equal value is neither applied nor logged.
            if (stored == mine.opt(k)) return@forEach
            Log.i(TAG, "web app setting $k = ${desired.opt(k)}")
            when (k) {
                SERVING -> ExitService.setServing(context, desired.getBoolean(k))
                ExitService.KEY_INTERVAL_MIN -> ExitService.setRotationInterval(context, desired.getInt(k))
                ExitService.KEY_REBOOT_MIN -> ExitService.setRebootInterval(context, desired.getInt(k))
                ExitService.KEY_APP_RESTART_MIN -> ExitService.setAppRestartInterval(context, desired.getInt(k))
                ExitService.KEY_DNS -> ExitService.setDnsServers(context, dnsList(desired.getString(k)))
            }
        }
    }

    /**
     * Splits on commas, trims, and drops blank entries; "" gives an empty list.
     */
    private fun dnsList(servers: String) = servers.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    private fun relay(command: String, exitIp: String?) {
        Log.i(TAG, "web app command: $command")
        when (command) {
            CMD_ROTATE -> {
                // Saved before the rotate runs, so the next exchange compares against the
                // pre-rotate IP. Without a known IP, no result is ever reported for this rotate.
                if (exitIp != null) prefs.edit().putString(KEY_IP_BEFORE_ROTATE, exitIp).apply()
                onRemoteRotate()
            }
            CMD_FIND_PHONE -> ExitService.findPhone(context)
            CMD_RESTART_APP -> ExitService.restartApp(context)
            CMD_REBOOT -> ExitService.requestReboot(context)
            else -> Log.w(TAG, "unknown command: $command")
        }
    }

    companion object {
        /** Pairing credentials in prefs "mpx", saved by the app's pairing. */
        const val KEY_API_BASE = "api_base"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_PHONE_ID = "phone_id"
        private const val KEY_IP_BEFORE_ROTATE = "ip_before_rotate"

        /** The serving toggle's name on the wire and in [SettingsSync]. */
        const val SERVING = "serving"

        const val PATH_CONFIG = "/api/device/config"
        const val PATH_STATE = "/api/device/state"

        const val CMD_ROTATE = "rotate"
        const val CMD_FIND_PHONE = "find_phone"
        const val CMD_RESTART_APP = "restart_app"
        const val CMD_REBOOT = "reboot"

        /**
         * 30 s between exchanges; the tests advance virtual time by this amount.
         */
        const val POLL_INTERVAL_MS = 30_000L
        private const val WAIT_MS = 5_000L
    }
}
