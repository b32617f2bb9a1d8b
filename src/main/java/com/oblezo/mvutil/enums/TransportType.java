package com.oblezo.mvutil.enums;

/**
 * SIP transport as the provisioning server's SIP configuration names it (BSipConfiguration.getSst()).
 */
public enum TransportType {
	UDP, TCP, TLS
}
