/*
 * Wraps one ClientMessageTypes value: SIGN_OFF, RESET_AND_LOGIN or RELOAD_CONFIGURATION. The
 * no-argument constructor leaves it null and there is no setter, so the value comes from the other
 * constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * A command the server hands to the client in a keep-alive reply.
 */
public class BClientMessage implements Serializable {

    public enum ClientMessageTypes {SIGN_OFF, RESET_AND_LOGIN, RELOAD_CONFIGURATION}

    private ClientMessageTypes messageType;

    public BClientMessage() {
    }

    public BClientMessage(ClientMessageTypes messageType) {
        this.messageType = messageType;
    }

    public ClientMessageTypes getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return "BClientMessage{messageType=" + messageType + "}";
    }
}
