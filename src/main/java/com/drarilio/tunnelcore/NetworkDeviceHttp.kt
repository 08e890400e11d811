package com.drarilio.tunnelcore

import android.net.Network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The real [DeviceHttp]: each call is an HTTP(S) request opened on the given [Network]. */
object NetworkDeviceHttp : DeviceHttp {

    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000

    override fun getJson(net: Network, url: String, token: String): String = get(net, url, token)

    /**
     * Returns the status instead of throwing, so the caller decides what a non-2xx means.
     */
    override fun postJson(net: Network, url: String, token: String, json: String): Pair<Int, String> {
        val conn = open(net, url, token).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        return reply(conn)
    }

    /**
     * No token is passed, so the bearer token is never sent to the ip_url host.
     */
    override fun fetchText(net: Network, url: String): String = get(net, url, null)

    private fun get(net: Network, url: String, token: String?): String {
        val (code, body) = reply(open(net, url, token))
        if (code !in 200..299) throw IOException("GET $url: HTTP $code")
        return body
    }

    private fun open(net: Network, url: String, token: String?): HttpURLConnection =
        (net.openConnection(URL(url)) as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            if (token != null) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
        }

    /** The status and body; a non-2xx body comes from the error stream, which may be absent. */
    private fun reply(conn: HttpURLConnection): Pair<Int, String> = try {
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // A missing error stream yields an empty body rather than a failure.
        Pair(code, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
    } finally {
        // Disconnects on every path, including a failed read.
        conn.disconnect()
    }
}
