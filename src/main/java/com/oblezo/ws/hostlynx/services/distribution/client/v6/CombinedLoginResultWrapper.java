/*
 * Gives both login calls a v6 result type, inheriting everything from BCombinedLoginResultWrapper.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

public class CombinedLoginResultWrapper extends BCombinedLoginResultWrapper {
}
