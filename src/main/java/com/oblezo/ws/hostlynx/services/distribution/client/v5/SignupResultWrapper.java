/*
 * Gives signup a v5 result type, inheriting all members from BSignupResultWrapper.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSignupResultWrapper;

public class SignupResultWrapper extends BSignupResultWrapper {
}
