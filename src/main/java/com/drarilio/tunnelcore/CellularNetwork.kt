package com.drarilio.tunnelcore

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.system.Os
import android.util.Log

import torrivo.Binder

import java.io.FileDescriptor
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference

/**
 * Tracks the device's cellular Network and provides binding for tunnel dial sockets.
 *
 * As an frp [Binder], [bindSocket] is called with each socket fd before it connects;
 * it uses our own listener `current` to pick the Network to pin it to.
 */
open class CellularNetwork(private val context: Context) : Binder {

    private val TAG = "CellularNetwork"
    private val cm =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val current = AtomicReference<Network?>(null)
    @Volatile private var callback: ConnectivityManager.NetworkCallback? = null

    /** The cellular Network we should dial through, or null if no cellular available. */
    open fun network(): Network? = current.get()

    val available: Boolean get() = current.get() != null

    fun start() {
        // Calling start twice is a no-op; stop resets callback so start can register again.
        if (callback != null) return
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                Log.i(TAG, "cellular network available: $net")
                current.set(net)
            }
            override fun onLost(net: Network) {
                Log.w(TAG, "cellular network lost: $net")
                // Clears only if the lost network equals the tracked one (callbacks hand distinct
                // objects for one network), so a late onLost for an old network cannot wipe a newer
                // onAvailable.
                current.updateAndGet { if (it == net) null else it }
            }
            override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) {
                // A capability update without INTERNET leaves the current choice untouched rather
                // than clearing it.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    current.set(net)
                }
            }
        }
        // requestNetwork rather than registerNetworkCallback, so the system brings cellular up
        // even while another network is the default.
        cm.requestNetwork(request, callback!!)
        Log.i(TAG, "requested cellular network")
    }

    fun stop() {
        // Unregister failures are swallowed so stop always clears the tracked network.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        current.set(null)
    }

    /**
     * frp Binder (torrivo.Binder) callback: called with a freshly-created tunnel
     * socket fd before it connects, so we can pin it to a specific Network.
     * IPv6 sockets prefer a cellular network with a global IPv6 address; otherwise
     * the tracked cellular network is used. With no cellular network the socket
     * is left unbound.
     */
    override fun bindSocket(fd: Long) {
        // Read once so the IPv6 fallback and the IPv4 path use the same snapshot even if callbacks
        // change current meanwhile.
        val cell = current.get()

        try {
            val jfd = fileDescriptorFromInt(fd.toInt())
            // An IPv6 socket may go to a different cellular Network than the tracked one when that
            // one has global IPv6; with none found it falls back to cell.
            val socketNetwork = if (isIpv6Socket(jfd)) cellularV6Network() ?: cell else cell

            if (socketNetwork != null) {
                socketNetwork.bindSocket(jfd)
                return
            }

            // The fd is left unbound, so the connect follows the system default route.
            Log.e(TAG, "bindSocket($fd): NO cellular network — dial may leak to default")
        } catch (e: Exception) {
            // Errors are logged, not thrown, so the caller still gets the socket, unbound.
            Log.e(TAG, "bindSocket($fd) failed: ${e.message}", e)
        }
    }

    /**
     * Any getsockname failure or non-inet address counts as not IPv6.
     */
    private fun isIpv6Socket(jfd: FileDescriptor): Boolean =
        runCatching {
            (Os.getsockname(jfd) as? InetSocketAddress)?.address is Inet6Address
        }.getOrDefault(false)

    /**
     * Any exception while listing networks yields null, which means "use the tracked network".
     */
    private fun cellularV6Network(): Network? =
        runCatching {
            cm.allNetworks.firstOrNull { net ->
                val caps = cm.getNetworkCapabilities(net)
                // Networks lacking capabilities, cellular transport or INTERNET are skipped.
                if (caps == null ||
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) {
                    return@firstOrNull false
                }
                cm.getLinkProperties(net)?.linkAddresses?.any { link ->
                    val addr = link.address as? Inet6Address ?: return@any false
                    // The first three address bits being 001 is the IPv6 global unicast range
                    // 2000::/3, e.g. 2001:db8:: passes but fd00:: does not.
                    !addr.isLinkLocalAddress &&
                        !addr.isLoopbackAddress &&
                        !addr.isAnyLocalAddress &&
                        !addr.isMulticastAddress &&
                        (addr.address[0].toInt() and 0xE0) == 0x20
                } == true
            }
        }.getOrNull()

    /** Build a FileDescriptor around a raw fd handed to us. */
    private fun fileDescriptorFromInt(fd: Int): FileDescriptor {
        val jfd = FileDescriptor()
        // Reflection on FileDescriptor's private field; the wrapper does not own or close fd.
        val f = FileDescriptor::class.java.getDeclaredField("descriptor")
        f.isAccessible = true
        f.setInt(jfd, fd)
        return jfd
    }
}
