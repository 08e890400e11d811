package com.drarilio.exitnode

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Pairs this device by POSTing the PIN to the pairing server (/api/pair) over
 * a cellular network and returns the frpc.toml and credentials from the reply.
 */
object Pairing {

    data class Result(
        val ok: Boolean,
        val frpcToml: String? = null,
        val phoneId: String? = null,
        val deviceToken: String? = null,
        val apiBase: String? = null,
        val error: String? = null
    )

    /**
     * Blocks until cellular is available, then POSTs /api/pair over that Network.
     *
     * `timeoutSec` caps how long we wait for cellular. `hardwareId` + `hardwareType`
     * are optional and only sent when both are present.
     */
    fun pairOverCellular(
        context: Context,
        pin: String,
        deviceName: String,
        hardwareId: String? = null,
        hardwareType: String? = null,
        timeoutSec: Long = 25,
    ): Result {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val netRef = arrayOfNulls<Network>(1)
        val latch = CountDownLatch(1)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                netRef[0] = net
                latch.countDown()
            }
        }
        // The request stays registered until the finally block below, whichever way this method
        // exits.
        cm.requestNetwork(request, cb)

        return try {
            // A timeout or a callback that never set the network both end here; the finally block
            // still unregisters the callback.
            if (!latch.await(timeoutSec, TimeUnit.SECONDS) || netRef[0] == null) {
                return Result(false, error = context.getString(R.string.pairing_no_cellular))
            }
            val net = netRef[0]!!
            val conn: HttpsURLConnection =
                (net.openConnection(URL(BuildConfig.PAIR_URL)) as HttpsURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 20_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                }
            val body = JSONObject()
                .put("pin", pin)
                .put("device_name", deviceName)
            // Hardware identity is only included when both id and type are non-blank.
            if (!hardwareId.isNullOrBlank() && !hardwareType.isNullOrBlank()) {
                body.put("hardware_id", hardwareId)
                body.put("hardware_type", hardwareType)
            }
            val bodyBytes = body.toString().toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(bodyBytes) }

            val code = conn.responseCode
            // Non-2xx replies carry their body on errorStream, which may be null; that yields
            // empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // The try is an expression, so this parsed Result is what the method returns on the
            // normal path.
            parsePairResponse(code, text)
        } catch (e: Exception) {
            // Any failure, including the UTF-8 read or the JSON build, is reported as a failed
            // Result instead of propagating.
            Result(false, error = e.message ?: context.getString(R.string.pairing_error))
        } finally {
            // Always drop the callback so repeated attempts don't accumulate
            // network callbacks in the OS.
            runCatching { cm.unregisterNetworkCallback(cb) }
        }
    }

    /** Pure JSON parse → Result. Visible for testing without a real HTTP call. */
    internal fun parsePairResponse(code: Int, text: String): Result {
        if (code !in 200..299) {
            // A non-JSON error body makes this null, so the HTTP status message is used instead.
            val apiErr = runCatching { JSONObject(text).optString("error") }.getOrNull()
            return Result(false, error = apiErr?.takeIf { it.isNotEmpty() }
                ?: "Pairing failed (HTTP $code)")
        }
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: return Result(false, error = "Server returned no config.")
        // optString returns "" for a missing key, so an absent frpc_toml counts as no config.
        val frpc = json.optString("frpc_toml")
        if (frpc.isEmpty()) return Result(false, error = "Server returned no config.")
        return Result(
            ok = true,
            frpcToml = frpc,
            phoneId = json.optString("phone_id"),
            deviceToken = json.optString("device_token").takeIf { it.isNotBlank() },
            apiBase = json.optString("api_base").takeIf { it.isNotBlank() },
        )
    }
}
