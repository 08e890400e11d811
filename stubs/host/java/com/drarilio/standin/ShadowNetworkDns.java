// Stand-in for the phone's per-network DNS (libcore-only, missing under Robolectric): a shadow of
// android.net.Network, listed in robolectric.properties, that answers with the JVM's resolver and
// keeps Robolectric's own Network shadow for the rest.
package com.drarilio.standin;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkDns extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        // Resolution ignores which network this is, unlike Android, which resolves on this network
        // only.
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
