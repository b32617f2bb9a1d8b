/*
 * Handles a received request until it leaves the table. The constructor keys it by a
 * ServerTransactionId taken from the request. When the table adds it, it enters TRYING and the
 * user gets a limited time to answer. The user builds responses with createResponse and sends them
 * with sendResponse, which calls responseSent; the INVITE subclass overrides that step. A
 * retransmitted request gets the stored last response again, and a transaction with no answer in
 * time is dropped.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;

import java.util.ArrayList;
import java.util.Map;

/**
 * Non-INVITE server transaction (RFC 3261 §17.2.2): sends the responses of the user to the Via of
 * the request, answers a retransmitted request with the last response and stays for timer J.
 */
public class ServerTransaction extends Transaction {
    /**
     * Can be swapped through setCallbacks; readers copy it into a local before the null check.
     */
    ServerTransactionCallbacks callbacks;
    /**
     * Both stay null until the first response is sent; until then retransmitted requests get no
     * answer.
     */
    SipResponse lastResponse;
    TransportInfo lastResponseTI;

    public ServerTransaction(SipRequest request, TransportInfo ti, ServerTransactionCallbacks callbacks) throws SipException {
        super(request, ServerTransactionId.create(request), ti);
        this.callbacks = callbacks;
    }

    public void setCallbacks(ServerTransactionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean isServerTransaction() {
        return true;
    }

    /**
     * Entered in the table: the transaction waits for the answer of its user.
     */
    @Override
    public void setInTransactionTable(boolean inTransactionTable) {
        // True only on the change from outside to inside the table.
        boolean added = inTransactionTable && !this.inTransactionTable;
        super.setInTransactionTable(inTransactionTable);
        if (added) {
            setState(TransactionState.TRYING, null);
            // The user has to send an answer within this time or timeoutCallback drops the
            // transaction.
            startTimeoutJob(SipConfiguration.getServerLiveWithoutSendAnswer());
        }
    }

    /**
     * A response to the request with its Via, From, To, Call-ID and CSeq (RFC 3261 §8.2.6.2).
     */
    public static SipResponse createResponse(SipRequest request, int statusCode, String reasonPhrase) {
        SipResponse response = new SipResponse(statusCode, reasonPhrase);
        Map<String, Object> from = request.getHeadersMap();
        Map<String, Object> to = response.getHeadersMap();
        // Only these five headers are copied; one that the request lacks is skipped, so a request
        // without To gives a response without To. List values go into a new ArrayList, so the
        // response's lists are separate from the request's, but their elements are shared.
        for (String name : new String[]{SipHeader.VIA, SipHeader.FROM, SipHeader.TO, SipHeader.CALL_ID, SipHeader.CSEQ}) {
            Object entry = from.get(name);
            if (entry != null) {
                to.put(name, entry instanceof ArrayList ? new ArrayList<Object>((ArrayList<?>) entry) : entry);
            }
        }
        return response;
    }

    public synchronized void sendResponse(SipResponse response) throws SipException {
        // COMPLETED or any later state throws, so only one final response is ever sent.
        if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
            throw new SipException("transaction already answered: " + this);
        }
        // The response address is derived from the request and the TransportInfo it arrived on;
        // the transaction is attached to it.
        TransportInfo viaTI = TransportManager.createResponseTI(initialRequest, initialRequestTI);
        viaTI.setData(this);
        // The TransportInfo returned here is the one used for every later resend.
        lastResponseTI = TransportManager.sendResponse(response, initialRequestTI, viaTI);
        lastResponse = response;
        responseSent(response);
    }

    void responseSent(SipResponse response) {
        if (response.isStatusCode1xx()) {
            setState(TransactionState.PROCEEDING, null);
        } else {
            stopTimeoutJob();
            setState(TransactionState.COMPLETED, null);
            // Timer J: kept over UDP for the completed live time, removed at once over reliable
            // transports.
            startRemoveTransactionJob(initialRequestTI.isNotReliable() ? SipConfiguration.getServerLiveAfterCompleted() : 0);
        }
    }

    /**
     * A retransmission of the request: the last response again.
     */
    @Override
    public synchronized void incomingMessage(SipMessage message, TransportInfo ti) throws SipException {
        // Any request arriving here counts as a retransmission; before the first response it is
        // left unanswered.
        if (lastResponse != null) {
            TransportManager.sendMessage(lastResponse, lastResponseTI, 0);
        }
    }

    @Override
    void timeoutCallback() {
        super.timeoutCallback();
        log.warn("no answer sent, transaction dropped: " + this);
        setState(TransactionState.TERMINATED, null);
        TransactionManager.removeTransaction(this);
        clean();
    }

    /**
     * Only tells the user; the state and the timers stay as they are.
     */
    public void transportError(Throwable e) {
        ServerTransactionCallbacks cb = callbacks;
        if (cb != null) {
            cb.transportError(this, e);
        }
    }

    @Override
    public void copyTimeoutsFrom(Transaction other) {
        // Same as in the client: the remaining time of the other job, clamped at 0.
        TimeoutJob job = other.timeoutJob;
        if (job != null) {
            startTimeoutJob((int) Math.max(job.leftoverTime(), 0));
        }
    }
}
