package com.drarilio.tunnelcore

import android.net.Network

/**
 * The HTTP calls [DevicePoller] makes, behind an interface so a fake can be
 * substituted. Each request is made over the given [Network].
 */
interface DeviceHttp {
    /**
     * Requests are made over net, not the process default network.
     */
    fun getJson(net: Network, url: String, token: String): String
    /** @return (httpStatus, body) */
    fun postJson(net: Network, url: String, token: String, json: String): Pair<Int, String>
    /** Fetch an arbitrary URL body as text over [net]. */
    fun fetchText(net: Network, url: String): String
}
