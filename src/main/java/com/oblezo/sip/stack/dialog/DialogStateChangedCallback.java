package com.oblezo.sip.stack.dialog;

/**
 * Told of each state change of a dialog.
 */
public interface DialogStateChangedCallback {
    void dialogStateChanged(AbstractDialog dialog, DialogState oldState, DialogState newState, DialogSubstate reason);
}
