package com.oblezo.sip.stack;

import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionId;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.CoreInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user agent core: starts the stack from SipConfiguration and gets every received message from
 * the transports. Responses go to their client transaction; a request goes to its server
 * transaction (retransmission, ACK, CANCEL), else to its dialog, else to a new server transaction
 * handed to the RequestHandler.
 */
public class SipUserAgent implements CoreInterface {
    private static final Logger log = LoggerFactory.getLogger("SipUserAgent");

    /** SipConfiguration parameter: the DNS servers ("host" or "host:port") for SIP lookups */
    public static final String DNS_SERVERS_PARAM = "dnsServers";

    private static volatile Route predefinedRoute;

    /**
     * Gets the requests that start something new: a new server transaction, to be answered.
     */
    public interface RequestHandler {
        void incomingRequest(ServerTransaction stx, SipRequest request, TransportInfo ti);
    }

    private final RequestHandler requestHandler;

    public SipUserAgent(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    /**
     * A Route put on top of every request that starts a client transaction (e.g. an outbound
     * proxy); null for none.
     */
    public static void setPredefinedRoute(Route route) {
        predefinedRoute = route;
    }

    public static boolean hasPredefinedRoute() {
        return predefinedRoute != null;
    }

    public static Route getPredefinedRoute() {
        return (Route) predefinedRoute.clone();
    }

    /**
     * Brings the stack up: timer, transaction settings, DNS resolver, transports.
     */
    public void start() throws SipException {
        if (!SipTimer.isInitialized()) {
            SipTimer.initialize(SipConfiguration.getTimerThreads());
        }
        Transaction.setDefaultMaxForwards(SipConfiguration.getMaxForwards());
        Transaction.setUseAlwaisContentLength(SipConfiguration.getUseAlwaysContentLength());
        try {
            TransportManager.setResolver(new SipDnsResolver(SipConfiguration.getParam(DNS_SERVERS_PARAM)));
        } catch (java.net.UnknownHostException e) {
            throw new SipException("wrong DNS server setting", e);
        }
        TransportManager.initialize(this);
    }

    /**
     * Takes the stack down: listen points, connections and transactions.
     */
    public void stop() {
        TransportManager.close();
        TransactionManager.clear();
    }

    public void incomingMessage(SipMessage message, TransportInfo ti) {
        try {
            if (message.isResponse()) {
                ClientTransaction ct = TransactionManager.findClientTransaction((SipResponse) message);
                if (ct != null) {
                    ct.incomingMessage(message, ti);
                } else {
                    log.debug("response without transaction dropped: " + message.toShortString(true));
                }
                return;
            }
            incomingRequest((SipRequest) message, ti);
        } catch (Throwable e) {
            log.error("can't process " + message.toShortString(true), e);
        }
    }

    private void incomingRequest(SipRequest request, TransportInfo ti) throws SipException {
        String method = request.getMethod();
        ServerTransactionId id = ServerTransactionId.create(request);
        Transaction st = TransactionManager.getTransaction(id);
        if (st != null) {
            st.incomingMessage(request, ti);
            return;
        }
        if (method.equals("CANCEL")) {
            incomingCancel(request, ti, id);
            return;
        }
        DialogId did = new DialogId(request, true);
        if (did.hasLocalTag()) {
            AbstractDialog dialog = DialogManager.getDialog(did);
            if (dialog != null) {
                dialog.incomingMessage(request, ti);
            } else if (!method.equals("ACK")) {
                answer(new ServerTransaction(request, ti, null), 481, "Call/Transaction Does Not Exist");
            }
            return;
        }
        if (method.equals("ACK")) {
            log.debug("ACK without transaction dropped");
            return;
        }
        ServerTransaction stx = method.equals("INVITE") ? new ServerInviteTransaction(request, ti, null)
                : new ServerTransaction(request, ti, null);
        if (TransactionManager.addTransaction(stx) != null) {
            return;
        }
        if (requestHandler != null) {
            requestHandler.incomingRequest(stx, request, ti);
        } else {
            stx.sendResponse(ServerTransaction.createResponse(request, 501, "Not Implemented"));
        }
    }

    /**
     * CANCEL (RFC 3261 §9.2): 200 to the CANCEL and 487 to the INVITE not answered yet, or 481.
     */
    private void incomingCancel(SipRequest cancel, TransportInfo ti, ServerTransactionId id) throws SipException {
        Transaction invite = TransactionManager.getTransaction(id.getModifiedToSearchCancelingTransaction());
        ServerTransaction st = new ServerTransaction(cancel, ti, null);
        if (!(invite instanceof ServerInviteTransaction)) {
            answer(st, 481, "Call/Transaction Does Not Exist");
            return;
        }
        answer(st, 200, "OK");
        ServerInviteTransaction ist = (ServerInviteTransaction) invite;
        ist.cancelled(cancel, ti);
    }

    private static void answer(ServerTransaction st, int code, String reason) throws SipException {
        if (TransactionManager.addTransaction(st) == null) {
            st.sendResponse(ServerTransaction.createResponse(st.getInitialRequest(), code, reason));
        }
    }
}
