/*
 * Lists the failure reasons carried by the result wrappers across the service versions, with NONE
 * at code 200 standing for no failure. Each code is a plain int fixed per constant. Nothing here
 * looks a constant up by its code or checks that codes are unique, so a caller mapping a code back
 * must scan values() itself.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * Failure reasons of the distribution services, each with an HTTP-like code and the message key
 * that the clients show.
 */
public enum OperationFailureReasons {
    /**
     * Order matters for ordinal() and values(). Inserting a constant in the middle shifts the
     * ordinals of every constant after it, which changes anything that stores or compares
     * ordinals.
     */
    NONE(200, "ws.login.failure.none"),
    ACCESS_DENIED(403, "ws.login.failure.accessDenied"),
    AUTHORIZATION_REQUIRED(401, "ws.login.failure.authorizationRequired"),
    BILLING_REJECT(402, "ws.login.failure.billingReject"),
    INTERNAL_SERVER_ERROR(500, "ws.login.failure.internalServerError"),
    LOGIN_REQUIRED(440, "ws.login.failure.loginRequired"),
    NOT_IMPLEMENTED(501, "ws.login.failure.notImplemented"),
    SMSC_REJECT(502, "ws.login.failure.smscReject"),
    TEMPORARILY_NOT_AVAILABLE(503, "ws.login.failure.temporarilyNotAvailable"),
    USER_DOES_NOT_EXIST(404, "ws.login.failure.userDoesNotExist"),
    USER_HAS_EXPIRED(410, "ws.login.failure.userHasExpired"),
    USER_IS_LOCKED(423, "ws.login.failure.userIsLocked"),
    WRONG_AUTHORIZATION_TOKEN(498, "ws.login.failure.wrongAuthorizationToken"),
    WRONG_DEVICE(406, "ws.login.failure.wrongDevice"),
    WRONG_VERSION(505, "ws.login.failure.wrongVersion"),
    GEOLOCATION_IS_NOT_ALLOWED(451, "ws.login.failure.geoLocationIsNotAllowed"),
    PLATFORM_NOT_ALLOWED(405, "ws.login.failure.platformNotAllowed"),
    MOBILE_OPERATOR_IS_NOT_ALLOWED(407, "ws.login.failure.mobileOperatorIsNotAllowed"),
    TOO_MANY_ONLINE_IDENTIFIERS(429, "ws.login.failure.tooManyOnlineIdentifiers"),
    DEVICE_LOCKED(424, "ws.login.failure.deviceLocked"),
    SERVICE_IS_DISABLED(409, "ws.login.failure.serviceIsDisabled"),
    SERVICE_LOCKED(421, "ws.login.failure.serviceLocked"),
    PASSWORD_CHANGED_NEED_ACTIVATE(412, "ws.login.failure.passwordChangedNeedActivate");

    private final int code;
    private final String message;

    OperationFailureReasons(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the key string, for example ws.login.failure.none for NONE, not display text. The
     * caller resolves it against its own resources.
     */
    public String getMessage() {
        return message;
    }
}
