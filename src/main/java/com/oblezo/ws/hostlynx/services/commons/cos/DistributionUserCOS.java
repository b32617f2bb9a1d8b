package com.oblezo.ws.hostlynx.services.commons.cos;

/**
 * Class-of-service definitions of a distribution user.
 */
public class DistributionUserCOS {

    /**
     * Whether the client shows a server-given setting, and whether the user may change it.
     */
    public enum FieldVisibilityStatus {VISIBLE, READ_ONLY, HIDDEN}
}
