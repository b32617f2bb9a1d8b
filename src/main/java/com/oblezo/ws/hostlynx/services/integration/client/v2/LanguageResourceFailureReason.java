package com.oblezo.ws.hostlynx.services.integration.client.v2;

/**
 * Outcome of a resource file request: NONE when a newer file came with the reply.
 */
public enum LanguageResourceFailureReason {NONE, NOT_MODIFIED, NOT_FOUND, INTERNAL_SERVER_ERROR}
