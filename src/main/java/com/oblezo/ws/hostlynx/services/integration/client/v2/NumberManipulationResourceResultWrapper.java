/*
 * Reuses the language resource result shape under its own type name, adding no members.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;


public class NumberManipulationResourceResultWrapper extends ClientLanguageResourceResultWrapper {
}
