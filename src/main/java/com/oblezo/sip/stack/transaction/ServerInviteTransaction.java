/*
 * Adds the INVITE rules to the non-INVITE server transaction. Entering the table sends 100 Trying,
 * and a final response moves the transaction to COMPLETED, resends it over UDP and starts the ACK
 * timeout. An ACK in COMPLETED moves it to CONFIRMED and schedules its removal. Any other request,
 * such as a retransmitted INVITE, goes to the parent, which sends the last response again.
 * cancelled handles a matching CANCEL.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipConfiguration;

/**
 * INVITE server transaction (RFC 3261 §17.2.1): 100 Trying at once, the final response resent over
 * UDP until the ACK comes (timers G, H), then kept for timer I.
 */
public class ServerInviteTransaction extends ServerTransaction {
    public ServerInviteTransaction(SipRequest request, TransportInfo ti, ServerTransactionCallbacks callbacks) throws SipException {
        super(request, ti, callbacks);
    }

    @Override
    public boolean isInviteTransaction() {
        return true;
    }

    @Override
    public void setInTransactionTable(boolean inTransactionTable) {
        // True only when the transaction is first added, so a repeated call sends no second 100.
        boolean added = inTransactionTable && !this.inTransactionTable;
        super.setInTransactionTable(inTransactionTable);
        if (added) {
            try {
                // A failure is only logged, because this runs when the table adds the transaction.
                sendResponse(createResponse(initialRequest, 100, "Trying"));
            } catch (SipException e) {
                log.error("can't send 100 Trying", e);
            }
        }
    }

    @Override
    void responseSent(SipResponse response) {
        if (response.isStatusCode1xx()) {
            setState(TransactionState.PROCEEDING, null);
            return;
        }
        // Unlike the parent, a final response schedules no removal here: the transaction waits for
        // the ACK under the ACK timeout (timer H).
        stopTimeoutJob();
        setState(TransactionState.COMPLETED, null);
        if (lastResponseTI.isNotReliable()) {
            startTransmissionJob(response, lastResponseTI, SipConfiguration.getServerFirstRetransmission(),
                    SipConfiguration.getServerMaxRetransmission(), SipConfiguration.getServerAckTimeout());
        }
        startTimeoutJob(SipConfiguration.getServerAckTimeout());
    }

    /**
     * ACK: the final response arrived (CONFIRMED); INVITE again: the last response again.
     */
    @Override
    public synchronized void incomingMessage(SipMessage message, TransportInfo ti) throws SipException {
        if (!"ACK".equals(((SipRequest) message).getMethod())) {
            super.incomingMessage(message, ti);
            return;
        }
        // An ACK in any other state, for example a duplicate after CONFIRMED, is ignored.
        if (state == TransactionState.COMPLETED) {
            stopTransmissionJob();
            stopTimeoutJob();
            setState(TransactionState.CONFIRMED, null);
            // Timer I: kept over UDP for the confirmed live time, removed at once over reliable
            // transports.
            startRemoveTransactionJob(ti.isNotReliable() ? SipConfiguration.getServerLiveAfterConfirmed() : 0);
        }
    }

    /**
     * A CANCEL matched this INVITE: its user is told, and an INVITE not answered finally gets 487
     * (RFC 3261 §9.2).
     */
    public void cancelled(SipMessage cancel, TransportInfo ti) throws SipException {
        ServerTransactionCallbacks cb = callbacks;
        if (cb != null) {
            // The user is told outside the lock.
            cb.incomingCancel(this, cancel, ti);
        }
        synchronized (this) {
            // CREATED, CALLING, TRYING and PROCEEDING come before COMPLETED and get the 487; a
            // transaction already answered finally keeps its response.
            if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
                sendResponse(createResponse(initialRequest, 487, "Request Terminated"));
            }
        }
    }

    @Override
    void timeoutCallback() {
        // Still COMPLETED at the timeout means the ACK never came; the parent then terminates and
        // removes the transaction.
        if (state == TransactionState.COMPLETED) {
            log.warn("no ACK came: " + this);
        }
        super.timeoutCallback();
    }
}
