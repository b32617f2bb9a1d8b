package com.oblezo.mvutil.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's network interfaces under Robolectric: the Wi-Fi interface holds 127.0.0.1 (IPv4 only),
 * so the app binds its SIP stack to this machine's loopback when it looks up its network (NetConfig.get).
 */
@Implements(NetworkUtils.class)
public class ShadowNetworkUtils {

    @Implementation
    public static InetAddress getLocalIPAddress(boolean wifi, boolean ipv6) throws UnknownHostException {
        return wifi && !ipv6 ? InetAddress.getByName("127.0.0.1") : null;
    }
}
