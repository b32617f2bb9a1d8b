package com.oblezo.sip.stack.transport;

import java.net.InetSocketAddress;

/**
 * Maps a local UDP address to the public one (e.g. found by STUN); null when unknown.
 */
public interface NATBindingInterface {
    InetSocketAddress getSipBinding(InetSocketAddress local);
}
