// Stand-in for the pairing service and the device backend (a server that commands phones), which
// is not rebuilt here. It serves, over HTTPS on this machine (PAIR_URL's host is mapped here by the
// run's hosts file, its certificate trusted by the run's trust store):
//   POST /api/pair            a PIN it was given to issue -> frpc TOML of [frps], phone_id,
//                             device_token, api_base; any other PIN -> 403 with a JSON error
//   GET  DevicePoller.PATH_CONFIG   desired [settings], pending [commands] (handed out once), ip_url
//   POST DevicePoller.PATH_STATE    keeps the posted state; queued local settings become desired
//   GET  /api/ip              the caller's address, as plain text
package com.drarilio.standin

import com.drarilio.exitnode.BuildConfig
import com.drarilio.tunnelcore.DevicePoller
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(private val issuedPin: String, private val frps: FrpServerStandIn) : Closeable {
    private val pairUrl = URL(BuildConfig.PAIR_URL)
    val apiBase = "${pairUrl.protocol}://${pairUrl.authority}"

    /** The web app's desired settings and its commands not yet handed out. */
    private val settings = JSONObject()
    private val commands = ArrayList<String>()

    /** Every state the phones posted, oldest first. */
    val states = CopyOnWriteArrayList<JSONObject>()
    private val phones = ConcurrentHashMap<String, String>() // device_token -> phone_id

    private val pool = Executors.newCachedThreadPool()
    private val server = HttpsServer.create(
        InetSocketAddress("127.0.0.1", if (pairUrl.port > 0) pairUrl.port else pairUrl.defaultPort), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/api/pair") { pair(it) }
        server.createContext(DevicePoller.PATH_CONFIG) { ex -> device(ex) { config() } }
        server.createContext(DevicePoller.PATH_STATE) { ex -> device(ex) { state(JSONObject(it)) } }
        server.createContext("/api/ip") { reply(it, 200, it.remoteAddress.address.hostAddress, "text/plain") }
        server.executor = pool
        server.start()
    }

    /** The web app sets [key] to [value] / sends [command]. */
    fun set(key: String, value: Any) = synchronized(this) { settings.put(key, value) }
    fun command(command: String) = synchronized(this) { commands += command }
    fun setting(key: String): Any? = synchronized(this) { settings.opt(key) }

    private fun pair(ex: HttpExchange) {
        val req = JSONObject(ex.requestBody.bufferedReader().readText())
        if (ex.requestMethod != "POST" || req.optString("pin") != issuedPin) {
            return reply(ex, 403, JSONObject().put("error", "Invalid or expired PIN").toString())
        }
        val token = UUID.randomUUID().toString()
        val phoneId = "phone-${phones.size + 1}"
        phones[token] = phoneId
        reply(ex, 200, JSONObject()
            .put("frpc_toml", frps.toml())
            .put("phone_id", phoneId)
            .put("device_token", token)
            .put("api_base", apiBase).toString())
    }

    /** Answers a paired phone's call with [handle]'s JSON; an unknown token gets 401. */
    private fun device(ex: HttpExchange, handle: (String) -> JSONObject) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || !phones.containsKey(token)) return reply(ex, 401, "{\"error\":\"unknown device\"}")
        reply(ex, 200, handle(ex.requestBody.bufferedReader().readText()).toString())
    }

    private fun config(): JSONObject = synchronized(this) {
        val out = JSONObject()
            .put("settings", JSONObject(settings.toString()))
            .put("commands", JSONArray(commands))
            .put("ip_url", "$apiBase/api/ip")
        commands.clear()
        out
    }

    private fun state(posted: JSONObject): JSONObject = synchronized(this) {
        states += posted
        posted.optJSONObject("pending")?.let { p -> p.keys().forEach { settings.put(it, p.get(it)) } }
        JSONObject().put("ok", true)
    }

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The run's trust store holds this server's key too. */
    private fun sslContext(): SSLContext {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }
}
