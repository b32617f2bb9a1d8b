package com.oblezo.ws.manager.v4;

import com.oblezo.ws.manager.ManagerInterface;

/**
 * The version 4 client.
 */
public interface WsManagerInterface extends ManagerInterface {
}
