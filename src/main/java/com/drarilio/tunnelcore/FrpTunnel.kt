package com.drarilio.tunnelcore

import android.content.Context
import android.os.SystemClock
import android.util.Log

import torrivo.Torrivo

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * The frp client tunnel: runs torrivo's frp client for one frpc TOML, with a [CellularNetwork] as
 * its [torrivo.Binder] so that each tunnel socket is pinned to cellular.
 *
 * `Torrivo.start` blocks for as long as the client runs, so it runs on a thread of its own;
 * [running] turns false once it has ended (stopped, refused, or its connection dropped).
 */
class FrpTunnel(private val context: Context) {

    private val TAG = "FrpTunnel"
    private var cell: CellularNetwork? = null
    private var client: Thread? = null

    @Volatile var running = false
        private set

    /** Starts the frp client for [toml]; throws when the TOML lacks a server or token, or when
     *  the client ends within [START_GRACE_MS] (refused, unreachable). */
    @Synchronized
    fun start(toml: String) {
        // One client at a time: any earlier run and its cellular network are released first.
        stop()
        val conf = parseToml(toml)
        val host = conf["serverAddr"] ?: throw IOException("frpc config has no serverAddr")
        // The port stays a string; it defaults to 7000 when absent.
        val port = conf["serverPort"] ?: DEFAULT_PORT
        val token = conf["auth.token"] ?: throw IOException("frpc config has no auth.token")
        val binder = CellularNetwork(context).also { cell = it }
        binder.start()
        // Give the cellular request a moment to answer, so the first dial is already pinned.
        val deadline = SystemClock.elapsedRealtime() + CELL_WAIT_MS
        // Polls every 100 ms for up to 5 s while holding the lock. After that the start goes ahead
        // unpinned, logged as cellular=false.
        while (!binder.available && SystemClock.elapsedRealtime() < deadline) Thread.sleep(100)
        Log.i(TAG, "frpc start → $host:$port dnsServer=${conf["dnsServer"]} cellular=${binder.available}")

        val failure = AtomicReference<Throwable?>(null)
        // Set before the thread starts, so the thread's finally, not this line, has the last word
        // on a quick end.
        running = true
        client = thread(name = "frpc") {
            try {
                Torrivo.start("$host:$port", token, binder)
            } catch (e: Throwable) {
                failure.set(e)
                Log.w(TAG, "frpc ended: ${e.message}")
            } finally {
                running = false
            }
        }
        // A client still running after 1.5 s counts as started. A later end only turns running
        // false; it is not thrown.
        client?.join(START_GRACE_MS)
        failure.get()?.let {
            // Releases the cellular network before throwing, so a failed start leaves nothing
            // held.
            stop()
            throw IOException("frpc start failed: ${it.message}", it)
        }
    }

    /** Ends the client and releases the CellularNetwork; harmless when nothing runs. */
    @Synchronized
    fun stop() {
        client?.let {
            // Torrivo.stop only when the thread still runs. The join is capped at 5 s, after which
            // the references are dropped anyway.
            if (it.isAlive) Torrivo.stop()
            it.join(STOP_WAIT_MS)
        }
        client = null
        running = false
        cell?.stop()
        cell = null
    }

    companion object {
        private const val DEFAULT_PORT = "7000"
        private const val CELL_WAIT_MS = 5_000L
        private const val START_GRACE_MS = 1_500L
        private const val STOP_WAIT_MS = 5_000L

        /** The frpc TOML's plain `key = value` pairs; keys under a `[table]` get its name and a dot,
         *  quotes are dropped. */
        internal fun parseToml(toml: String): Map<String, String> {
            val out = HashMap<String, String>()
            var table = ""
            toml.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                if (line.startsWith("[")) {
                    // "[auth]" becomes the prefix "auth.", so "token = x" under it is stored as
                    // auth.token.
                    table = line.trim('[', ']', ' ') + "."
                } else if ('=' in line) {
                    val key = line.substringBefore('=').trim()
                    // The value is everything after the first '='. Only surrounding double quotes
                    // are removed, and a repeated key keeps its last value.
                    out[table + key] = line.substringAfter('=').trim().removeSurrounding("\"")
                }
            }
            return out
        }
    }
}
