/*
 * Runs one outgoing request from first send until it leaves the transaction table. create builds
 * it and may start it at once. startInitialRequestTransmission adds Max-Forwards and asks preSend,
 * then send() gives the request a fresh local Via, files the transaction under the new branch and
 * starts the timeout job and, over unreliable transports, the retransmission job. incomingMessage
 * moves the state on each response and reports it to the callbacks. timeoutCallback ends the
 * transaction, and so does transportError unless another address is left, in which case send()
 * runs again. State, ack and the jobs are shared, and changes to them happen inside synchronized
 * blocks on the instance.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;

/**
 * Client transaction (RFC 3261 §17.1): INVITE (timers A, B, D) and non-INVITE (timers E, F, K).
 * Sends the request with a new Via branch, resends it over UDP, matches the responses, builds the
 * ACK of a non-2xx final response to INVITE and, when a target fails, moves on to the next address
 * of the TransportInfo (RFC 3263 §4.3).
 */
public class ClientTransaction extends Transaction {
    /**
     * May be null; every use below checks for null first.
     */
    ClientTransactionCallbacks callbacks;
    /**
     * Built once, for the first non-2xx final response to an INVITE, and sent again for each final
     * response of 300 or more that arrives later.
     */
    private SipRequest ack;

    /**
     * The transaction id starts as null and is only set in send(), so until the first send
     * removeTransaction finds no key and does nothing.
     */
    private ClientTransaction(SipRequest request, TransportInfo ti, ClientTransactionCallbacks callbacks) throws SipException {
        super(request, null, ti);
        this.callbacks = callbacks;
    }

    public static ClientTransaction create(SipRequest request, TransportInfo ti, ClientTransactionCallbacks callbacks,
                                           boolean start, Object userData) throws SipException {
        ClientTransaction ct = new ClientTransaction(request, ti, callbacks);
        ct.setUserData(userData);
        // With start false the caller has to call startInitialRequestTransmission later; until
        // then nothing is sent and no timer runs.
        if (start) {
            ct.startInitialRequestTransmission();
        }
        return ct;
    }

    @Override
    public boolean isClientTransaction() {
        return true;
    }

    @Override
    public boolean isInviteTransaction() {
        return "INVITE".equals(initialRequest.getMethod());
    }

    public void startInitialRequestTransmission() throws SipException {
        // A second start throws; send() has no such guard because transportError calls it again
        // for each retry.
        if (state != TransactionState.CREATED) {
            throw new SipException("transaction already started: " + this);
        }
        SipRequest request = initialRequest;
        // Unlocked so that Max-Forwards can be added here and the Vias replaced in send().
        request.unlock();
        if (request.getHeaders(SipHeader.MAX_FORWARDS).length == 0) {
            request.addHeader(new SipHeader(SipHeader.MAX_FORWARDS, Integer.toString(defaultMaxForwards)), false);
        }
        // When preSend returns false the transaction stays unsent, outside the table and without
        // timers.
        if (callbacks != null && !callbacks.preSend(this, request, initialRequestTI)) {
            return;
        }
        send();
    }

    /**
     * Sends the request to the current address of the TransportInfo as a new transaction: own Via
     * and branch, table entry, retransmission and timeout.
     */
    private void send() throws SipException {
        SipRequest request = initialRequest;
        TransportInfo ti = initialRequestTI;
        request.unlock();
        Via via = TransportManager.getLocalVia(ti);
        // All Vias are replaced by one new local Via, so each retry to another address gets its
        // own branch.
        request.setVias(new Via[]{via});
        // Drops the entry under the id of an earlier attempt before the transaction is filed again
        // under the new branch; on the first send the id is null and nothing happens.
        TransactionManager.removeTransaction(this);
        // Same key that findClientTransaction builds from a response's top Via branch and CSeq
        // method.
        transactionId = new Id(via.getBranch(), request.getMethod());
        setState(isInviteTransaction() ? TransactionState.CALLING : TransactionState.TRYING, null);
        TransactionManager.addTransaction(this);
        ti.setData(this);
        // The full wait for a final response (timer B or F); a provisional response restarts it
        // with a different length.
        startTimeoutJob(SipConfiguration.getClientResponseTimeout());
        if (ti.isNotReliable()) {
            // INVITE passes the response timeout in the place where non-INVITE passes the maximum
            // retransmission interval.
            startTransmissionJob(request, ti, SipConfiguration.getClientFirstRetransmission(),
                    isInviteTransaction() ? SipConfiguration.getClientResponseTimeout() : SipConfiguration.getClientMaxRetransmission(),
                    SipConfiguration.getClientResponseTimeout());
        }
        // The first copy goes out only after the table entry and the timers are in place.
        TransportManager.sendMessage(request, ti, TransportManager.CREATE);
    }

    @Override
    public void incomingMessage(SipMessage message, TransportInfo ti) throws SipException {
        SipResponse response = (SipResponse) message;
        int code = response.getStatusCode();
        synchronized (this) {
            // Late responses: a final of 300 or more after the ACK was built gets the same ACK
            // again, and a 2xx to an INVITE goes to the user, who owns the ACK of a 2xx; anything
            // else is dropped.
            if (state == TransactionState.COMPLETED || state == TransactionState.TERMINATED || state == TransactionState.CREATED) {
                if (ack != null && code >= 300) {
                    // retransmitted final response: the ACK again
                    TransportManager.sendMessage(ack, initialRequestTI, 0);
                } else if (isInviteTransaction() && response.isStatusCode2xx() && callbacks != null) {
                    callbacks.response(this, response, ti);
                }
                return;
            }
            // Provisional: INVITE stops retransmitting, non-INVITE keeps going at the maximum
            // interval. A 100 sets the after-trying timeout and any other 1xx, for example 180,
            // sets the after-ringing one.
            if (response.isStatusCode1xx()) {
                setState(TransactionState.PROCEEDING, null);
                if (isInviteTransaction()) {
                    stopTransmissionJob();
                } else {
                    setTransmissionIntervalToMax();
                }
                startTimeoutJob(code == 100 ? SipConfiguration.getClientResponseTimeoutAfterTrying()
                        : SipConfiguration.getClientResponseTimeoutAfterRinging());
            } else {
                // A final response stops both jobs and ends the transaction in one of three ways.
                stopTransmissionJob();
                stopTimeoutJob();
                if (!isInviteTransaction()) {
                    setState(TransactionState.COMPLETED, null);
                    // Non-INVITE (timer K): kept for the live time over UDP so that retransmitted
                    // finals are absorbed, removed at once over reliable transports.
                    startRemoveTransactionJob(initialRequestTI.isNotReliable() ? SipConfiguration.getClientLiveAfterCompleted() : 0);
                } else if (response.isStatusCode2xx()) {
                    // A 2xx to an INVITE stays in the table for a while, so retransmitted 2xx
                    // still match and reach the user through the branch above.
                    setState(TransactionState.TERMINATED, null);
                    startRemoveTransactionJob(SipConfiguration.getClientInviteLiveAfterCompleted());
                } else {
                    setState(TransactionState.COMPLETED, null);
                    ack = buildAck(response);
                    TransportManager.sendMessage(ack, initialRequestTI, 0);
                    // Kept over UDP (timer D) so that retransmitted finals get the stored ACK
                    // again.
                    startRemoveTransactionJob(initialRequestTI.isNotReliable() ? SipConfiguration.getClientInviteLiveAfterCompleted() : 0);
                }
            }
        }
        // Called outside the lock, for every response handled above, each 1xx included.
        if (callbacks != null) {
            callbacks.response(this, response, ti);
        }
    }

    /**
     * The ACK of a non-2xx final response (RFC 3261 §17.1.1.3).
     */
    private SipRequest buildAck(SipResponse response) throws SipException {
        SipRequest ack = new SipRequest();
        ack.setMethod("ACK");
        ack.setRequestURL(initialRequest.getRequestURL());
        // The ACK reuses the request's top Via and so its branch; the To comes from the response,
        // so it carries the tag the response set.
        ack.setVias(new Via[]{initialRequest.getVia(true)});
        SipHeader[] routes = initialRequest.getHeaders(SipHeader.ROUTE);
        if (routes.length > 0) {
            ack.setHeaders(routes);
        }
        ack.addHeader(new SipHeader(SipHeader.MAX_FORWARDS, Integer.toString(defaultMaxForwards)), false);
        ack.setFrom(initialRequest.getFrom());
        ack.setTo(response.getTo());
        ack.setCallId(initialRequest.getCallId());
        // Same sequence number with method ACK, for example CSeq "5 INVITE" gives "5 ACK".
        ack.setCSeq(new CSeq(initialRequest.getCSeq().getSequenceNumber(), "ACK"));
        return ack;
    }

    @Override
    void timeoutCallback() {
        super.timeoutCallback();
        TransactionState old;
        synchronized (this) {
            old = state;
            // A timer firing after a final response changes nothing.
            if (old == TransactionState.COMPLETED || old == TransactionState.TERMINATED) {
                return;
            }
            setState(TransactionState.TERMINATED, null);
            stopTransmissionJob();
            TransactionManager.removeTransaction(this);
        }
        if (callbacks == null) {
            return;
        }
        // The state before the timeout picks the callback: PROCEEDING gives proceedingTimeout, and
        // any earlier state gives responseTimeout.
        if (old == TransactionState.PROCEEDING) {
            callbacks.proceedingTimeout(this);
        } else {
            callbacks.responseTimeout(this);
        }
    }

    /**
     * A send failed: the next address of the same transport is tried, else the user is told.
     */
    public void transportError(Throwable e) {
        synchronized (this) {
            if (state == TransactionState.COMPLETED || state == TransactionState.TERMINATED) {
                return;
            }
            TransportInfo ti = initialRequestTI;
            stopTransmissionJob();
            // Searches onward from the current address and transport. On success send() files the
            // transaction again and restarts its timers; if that send throws, the new error is
            // what the user is told.
            if (ti.searchRoundNextRemoteAddress(ti.getCurrentAddressIndex(), ti.getCurrentAddressTransport())) {
                log.warn("transport error, next address " + ti + ": " + e);
                try {
                    send();
                    return;
                } catch (SipException e1) {
                    e = e1;
                }
            }
            // No further address: the transaction ends and is cleaned up.
            setState(TransactionState.TERMINATED, null);
            clean();
            TransactionManager.removeTransaction(this);
        }
        if (callbacks != null) {
            callbacks.transportError(this, e);
        }
    }

    @Override
    public void copyTimeoutsFrom(Transaction other) {
        // Takes over the remaining time of the other transaction's timeout job, clamped at 0; if
        // the other has no job, nothing starts.
        TimeoutJob job = other.timeoutJob;
        if (job != null) {
            startTimeoutJob((int) Math.max(job.leftoverTime(), 0));
        }
    }

    /**
     * Id of a client transaction: the branch of its Via and the method (RFC 3261 §17.1.3).
     */
    static class Id extends TransactionId {
        final String branch;
        final String method;

        Id(String branch, String method) {
            this.branch = branch;
            this.method = method;
        }

        /**
         * Branch and method must both match, so a CANCEL and the INVITE it cancels, which carry
         * the same branch, stay apart.
         */
        public boolean equals(Object obj) {
            return obj instanceof Id && ((Id) obj).branch.equals(branch) && ((Id) obj).method.equals(method);
        }

        public int hashCode() {
            return branch.hashCode() * 31 + method.hashCode();
        }

        public String toString() {
            // For example "ctid:abc#INVITE".
            return "ctid:" + branch + "#" + method;
        }
    }
}
