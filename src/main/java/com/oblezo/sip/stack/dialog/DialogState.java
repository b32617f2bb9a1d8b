package com.oblezo.sip.stack.dialog;

/**
 * States of a dialog (RFC 3261 §12): OPENING is the early dialog.
 */
public enum DialogState {
    CREATED, OPENING, OPEN, TERMINATED
}
