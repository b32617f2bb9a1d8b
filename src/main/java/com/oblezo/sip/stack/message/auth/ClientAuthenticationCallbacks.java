package com.oblezo.sip.stack.message.auth;

/**
 * Gives the credentials for a realm that challenged a request (401/407).
 */
public interface ClientAuthenticationCallbacks {
    /**
     * @return the credentials, null when there are none for this realm
     */
    SecurityTriad getSecurityTriad(String realm);
}
