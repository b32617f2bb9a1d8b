package com.oblezo.android.pico.data;

/**
 * A server address: IP (or host name) and port.
 */
public class IPHolder {
    private final String ip;
    private final int port;

    public IPHolder(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
