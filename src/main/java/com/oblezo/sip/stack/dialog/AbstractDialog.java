package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transport.TransportInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What every dialog has (RFC 3261 §12): id, state, remote target, an optional outbound proxy that
 * takes all its requests, and the local target (Contact) to put in its messages.
 */
public abstract class AbstractDialog {
    protected DialogId dialogId;
    protected volatile DialogState state = DialogState.CREATED;
    protected DialogSubstate switchStateReason;
    protected SipURL remoteTarget;
    protected TransportInfo outboundProxy;
    protected boolean closeCalled;
    protected DialogStateChangedCallback dialogStateChangedCallback;
    final Set<DialogId> ids = new CopyOnWriteArraySet<DialogId>();
    private Object userData;
    private Contact localTargetIPv4;
    private Contact localTargetIPv6;

    protected AbstractDialog() {
    }

    public DialogState getState() {
        return state;
    }

    public void setState(DialogState newState, DialogSubstate reason) {
        DialogState old = state;
        state = newState;
        switchStateReason = reason;
        DialogStateChangedCallback cb = dialogStateChangedCallback;
        if (cb != null && old != newState) {
            cb.dialogStateChanged(this, old, newState, reason);
        }
    }

    /**
     * @return true when the dialog is not in the dialog table
     */
    public boolean isIdsEmpty() {
        return ids.isEmpty();
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return userData;
    }

    public DialogId getDialogId() {
        return dialogId;
    }

    public void setRemoteTarget(SipURL remoteTarget) {
        this.remoteTarget = remoteTarget;
    }

    public void setOutboundProxy(TransportInfo outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    /**
     * @return the Contact set for the address family, or null to build one from the listen point
     */
    public Contact getLocalTarget(boolean isIPv6) {
        return isIPv6 ? localTargetIPv6 : localTargetIPv4;
    }

    public void setLocalTarget(Contact contact, boolean isIPv6) {
        if (isIPv6) {
            localTargetIPv6 = contact;
        } else {
            localTargetIPv4 = contact;
        }
    }

    /**
     * A request or response of this dialog, found by the core.
     */
    public abstract void incomingMessage(SipMessage message, TransportInfo ti) throws SipException;

    /** stops the timers of the dialog */
    public abstract void clean();

    public abstract void close();
}
