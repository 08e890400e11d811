// Stand-in for the frp server (frps), which is not rebuilt here: it listens on this machine, takes
// the login line that the torrivo stand-in (torrivo.ShadowTorrivo) sends, checks the token against
// its own, holds accepted connections and can drop them, so that a re-dial can be seen.
package com.drarilio.standin

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class FrpServerStandIn(val token: String = UUID.randomUUID().toString()) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val held = CopyOnWriteArrayList<Socket>()

    /** Logins accepted and refused so far. */
    val logins = AtomicInteger()
    val refusals = AtomicInteger()

    /** Clients connected right now. */
    val connected: Int get() = held.size

    init {
        thread(isDaemon = true, name = "frps-standin") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(s) }
            }
        }
    }

    /** An frpc TOML naming this server and [clientToken]. */
    fun toml(clientToken: String = token): String =
        "serverAddr = \"${server.inetAddress.hostAddress}\"\nserverPort = ${server.localPort}\n" +
            "auth.token = \"$clientToken\"\n"

    private fun serve(s: Socket) = s.use {
        val input = s.getInputStream().bufferedReader()
        if (input.readLine() != "LOGIN $token") {
            refusals.incrementAndGet()
            s.getOutputStream().write("ERR token mismatch\n".toByteArray())
            return
        }
        held += s
        logins.incrementAndGet()
        s.getOutputStream().write("OK\n".toByteArray())
        runCatching { while (input.read() != -1) { /* held until either side closes */ } }
        held -= s
    }

    /** Closes every held connection, as a server restart or a network drop would. */
    fun dropAll() = held.forEach { runCatching { it.close() } }

    override fun close() {
        server.close()
        dropAll()
    }
}
