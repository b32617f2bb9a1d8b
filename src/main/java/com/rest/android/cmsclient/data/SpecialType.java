package com.rest.android.cmsclient.data;

/**
 * Failures that happen on the client's side, before or instead of a server reply.
 */
public enum SpecialType {INITALIZE_ERROR, NOT_CONNECTED, CONNECTION_TIMEOUT, AUTHENTICATE_ERROR}
