/*
 * Adds a v5 type name over BUiInfo without changing any member.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;

public class UiInfo extends BUiInfo {
}
