package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations shared by the distribution service and its clients.
 */
public class DistributionEnums {

    public enum ContentPageType {HELP, ABOUT}

    public enum AutoStartupMode {ENABLED, DISABLED, USER_CONTROLLED}

    public enum ConnectionPolicy {WIFI_ONLY, USER_CONTROLLED, BOTH_NETWORKS}
}
