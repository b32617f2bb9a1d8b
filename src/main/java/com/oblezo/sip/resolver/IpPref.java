package com.oblezo.sip.resolver;

/**
 * Which address family a lookup gives: only one of them, or both with one tried first.
 */
public enum IpPref {
    IPv4,
    IPv6,
    IPv6or4
}
