/*
 * Builds the key under which DialogManager stores dialogs, from a message's Call-ID and its To and
 * From tags chosen by direction. equals and hashCode compare all three fields, and two missing
 * tags count as equal.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

/**
 * Dialog id (RFC 3261 §12): Call-ID, local tag and remote tag. The local tag is the To tag of a
 * received request or of a sent response, else the From tag.
 */
public class DialogId {
    private final String callId;
    private final String localTag;
    private final String remoteTag;

    public DialogId(SipMessage msg, boolean incoming) throws SipException {
        callId = msg.getCallId();
        if (callId == null) {
            throw new SipException("DialogId: message without Call-ID");
        }
        String toTag = msg.getTo().getTag();
        String fromTag = msg.getFrom().getTag();
        // The To tag is local for a received request or a sent response, and the From tag for a
        // sent request or a received response; a received BYE with To tag a and From tag b gives
        // local a, remote b.
        boolean localIsTo = msg.isRequest() == incoming;
        localTag = localIsTo ? toTag : fromTag;
        remoteTag = localIsTo ? fromTag : toTag;
    }

    /**
     * @param localTagRequired false for a server dialog whose local tag is not chosen yet
     */
    public DialogId(SipRequest request, boolean incoming, boolean localTagRequired) throws SipException {
        this(request, incoming);
        // The two-argument constructor accepts a null local tag, as on an initial request whose To
        // has no tag.
        if (localTagRequired && localTag == null) {
            throw new SipException("DialogId: no local tag");
        }
    }

    public boolean hasLocalTag() {
        return localTag != null;
    }

    public String getLocalTag() {
        return localTag;
    }

    public boolean hasRemoteTag() {
        return remoteTag != null;
    }

    public String getRemoteTag() {
        return remoteTag;
    }

    public String getCallId() {
        return callId;
    }

    private static boolean same(String a, String b) {
        // Two null tags are equal; a null tag never equals a set one.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DialogId)) {
            return false;
        }
        DialogId o = (DialogId) obj;
        return callId.equals(o.callId) && same(localTag, o.localTag) && same(remoteTag, o.remoteTag);
    }

    @Override
    public int hashCode() {
        // Missing tags add 0, matching equals, which treats null tags as equal.
        return (callId.hashCode() * 31 + (localTag != null ? localTag.hashCode() : 0)) * 31
                + (remoteTag != null ? remoteTag.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "did:" + callId + "#" + localTag + "#" + remoteTag;
    }
}
