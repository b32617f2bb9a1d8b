/*
 * Gives the v5 service its own result type by extending BApplicationUsersQueryResultWrapper
 * without adding members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;

public class ApplicationUsersQueryResultWrapper extends BApplicationUsersQueryResultWrapper {
}
