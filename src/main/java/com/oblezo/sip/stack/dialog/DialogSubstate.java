package com.oblezo.sip.stack.dialog;

/**
 * Why a dialog changed its state.
 */
public enum DialogSubstate {
    INIT, RECEIVE_OK, SEND_OK, RECEIVE_NON_OK, SEND_NON_OK, RECEIVE_END_REQUEST, SEND_END_REQUEST,
    RESPONSE_TIMEOUT, TRANSPORT_ERROR, CALLED_CLOSE, EXPIRED
}
