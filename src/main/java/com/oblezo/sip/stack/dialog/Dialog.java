/*
 * Wraps one ServerInviteTransaction of the called side. sendResponse passes each answer to the
 * INVITE through PrackUtil or the transaction and moves the dialog state; incomingMessage serves
 * the requests the core matched to this dialog's id. The core can find the dialog only after a
 * response with a To tag puts its id into DialogManager, and it leaves the table on a final
 * non-2xx, a BYE or close. The constructor is private, so createServerDialog is the only way to
 * build one; it fixes the remote target and whether reliable provisional responses are used.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.PrackUtil;


/**
 * The INVITE dialog at the called side (RFC 3261 §12, §13.3): entered in the dialog table by the
 * first response with a To tag, early while provisional, open with the 2xx. Provisional responses
 * go reliably when the caller supports 100rel (RFC 3262, PrackUtil); a PRACK stops their
 * retransmission, the ACK confirms the INVITE transaction, a BYE ends the dialog.
 */
public class Dialog extends AbstractDialog {
    /**
     * Told when a reliable provisional response got no PRACK.
     */
    public interface ServerDialogPRACKCallbacks {
        void PRACKTimeout(Dialog dialog);
    }

    private final ServerInviteTransaction initialTransaction;
    private final ServerDialogPRACKCallbacks prackCallbacks;
    /**
     * Null when the INVITE named 100rel in neither Supported nor Require, and then every
     * provisional goes unreliably; otherwise PrackUtil's state, which incomingMessage expects to
     * be a ServerUnackPRList when a PRACK comes.
     */
    private Object reliablePRData;

    private Dialog(ServerInviteTransaction initialTransaction, ServerDialogPRACKCallbacks prackCallbacks) {
        this.initialTransaction = initialTransaction;
        this.prackCallbacks = prackCallbacks;
    }

    public static Dialog createServerDialog(ServerInviteTransaction initialTransaction,
                                            ServerDialogPRACKCallbacks prackCallbacks) throws SipException {
        Dialog d = new Dialog(initialTransaction, prackCallbacks);
        SipRequest invite = initialTransaction.getInitialRequest();
        // The INVITE's Contact URI is the remote target; an INVITE without a Contact falls back to
        // the From URI.
        d.setRemoteTarget(invite.getContact(true) != null ? invite.getContact(true).getNameAddress().getAddress()
                : invite.getFrom().getNameAddress().getAddress());
        // Either header is enough to turn on reliable provisional responses for the whole dialog.
        if (PrackUtil.hasSupported100rel(invite) || PrackUtil.hasRequire100rel(invite)) {
            d.reliablePRData = PrackUtil.createServerUnackPR();
        }
        return d;
    }

    public Transaction getInitialTransaction() {
        return initialTransaction;
    }

    public Object getReliablePRData() {
        return reliablePRData;
    }

    public void setReliablePRData(Object data) {
        reliablePRData = data;
    }

    public ServerDialogPRACKCallbacks getServerDialogPRACKCallbacks() {
        return prackCallbacks;
    }

    /**
     * Sends a response to the INVITE: a provisional one other than 100 reliably when the caller
     * supports 100rel.
     */
    public void sendResponse(SipResponse response) throws SipException {
        int code = response.getStatusCode();
        // Only the first response with a To tag and a code below 300 fixes the id, with incoming
        // false so the local tag is this response's To tag; a 180 with a tag registers the dialog,
        // while a 486 never enters the table.
        if (dialogId == null && response.getTo().hasTag() && code < 300) {
            dialogId = new DialogId(response, false);
            if (DialogManager.addDialog(this, dialogId) != null) {
                // Thrown before anything is sent when another dialog already holds the same id.
                throw new SipException("dialog already exists: " + dialogId);
            }
        }
        if (response.isStatusCode1xx()) {
            // A 100 always goes through the transaction unreliably, even when 100rel is on.
            if (code != 100 && reliablePRData != null) {
                PrackUtil.sendReliablePR(this, response);
            } else {
                initialTransaction.sendResponse(response);
            }
            // A 1xx without a To tag leaves the dialog in CREATED, because no id was set.
            if (dialogId != null) {
                setState(DialogState.OPENING, DialogSubstate.SEND_OK);
            }
            return;
        }
        initialTransaction.sendResponse(response);
        if (response.isStatusCode2xx()) {
            setState(DialogState.OPEN, DialogSubstate.SEND_OK);
        } else {
            // Any final response from 300 up ends the dialog; removeDialog on a dialog never added
            // just calls clean.
            setState(DialogState.TERMINATED, DialogSubstate.SEND_NON_OK);
            DialogManager.removeDialog(this);
        }
    }

    @Override
    public void incomingMessage(SipMessage message, TransportInfo ti) throws SipException {
        if (!message.isRequest()) {
            return;
        }
        SipRequest request = (SipRequest) message;
        String method = request.getMethod();
        if (method.equals("ACK")) {
            // An ACK creates no transaction and gets no response; the INVITE transaction takes it.
            initialTransaction.incomingMessage(request, ti);
            return;
        }
        ServerTransaction st = new ServerTransaction(request, ti, null);
        // addTransaction returns the transaction already stored for a retransmitted request, which
        // is then handled by that transaction instead of being answered again.
        Transaction old = TransactionManager.addTransaction(st);
        if (old != null) {
            old.incomingMessage(request, ti);
            return;
        }
        if (method.equals("PRACK")) {
            // The PRACK gets 200 only when the reliable list exists and PrackUtil removes a
            // matching unacknowledged response; anything else gets 481.
            boolean acked = reliablePRData instanceof PrackUtil.ServerUnackPRList && PrackUtil.removeFromUnack(this, request);
            st.sendResponse(acked ? ServerTransaction.createResponse(request, 200, "OK")
                    : ServerTransaction.createResponse(request, 481, "Call/Transaction Does Not Exist"));
        } else if (method.equals("BYE")) {
            // The BYE is answered before the dialog is terminated and removed.
            st.sendResponse(ServerTransaction.createResponse(request, 200, "OK"));
            setState(DialogState.TERMINATED, DialogSubstate.RECEIVE_END_REQUEST);
            DialogManager.removeDialog(this);
        } else {
            st.sendResponse(ServerTransaction.createResponse(request, 501, "Not Implemented"));
        }
    }

    /**
     * Nothing to stop: the resends of reliable provisional responses end by themselves once the
     * INVITE transaction is answered finally.
     */
    @Override
    public void clean() {
    }

    @Override
    public void close() {
        // Repeated calls do nothing once the state is TERMINATED, so the callback and removal run
        // at most once.
        if (state != DialogState.TERMINATED) {
            setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
            DialogManager.removeDialog(this);
        }
    }

    @Override
    public String toString() {
        return "INVITE dialog " + dialogId + " [" + state + " " + switchStateReason + "]";
    }
}
