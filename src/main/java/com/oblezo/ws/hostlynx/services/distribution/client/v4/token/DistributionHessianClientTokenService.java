package com.oblezo.ws.hostlynx.services.distribution.client.v4.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

/**
 * The token service: hands out the authorization token and the field that signs it.
 */
public interface DistributionHessianClientTokenService {

    BTokenResultWrapper getToken();
}
