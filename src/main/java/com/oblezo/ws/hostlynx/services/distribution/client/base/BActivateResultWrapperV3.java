/*
 * Same fields and behavior as BActivateResultWrapperV2, under a separate type.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;


public class BActivateResultWrapperV3 extends BActivateResultWrapperV2 {
}
