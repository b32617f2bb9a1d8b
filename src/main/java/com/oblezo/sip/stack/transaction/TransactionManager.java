package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of live transactions, keyed by their ids: client ones by branch and method, server ones
 * by ServerTransactionId.
 */
public class TransactionManager {
    private static final ConcurrentHashMap<TransactionId, Transaction> table = new ConcurrentHashMap<TransactionId, Transaction>();

    /**
     * @return the transaction already there under the same id, or null when t was added
     */
    public static Transaction addTransaction(Transaction t) {
        Transaction old = table.putIfAbsent(t.getTransactionId(), t);
        if (old == null) {
            t.setInTransactionTable(true);
        }
        return old;
    }

    public static void removeTransaction(Transaction t) {
        TransactionId id = t.getTransactionId();
        if (id != null && table.remove(id, t)) {
            t.setInTransactionTable(false);
        }
    }

    public static Transaction getTransaction(TransactionId id) {
        return table.get(id);
    }

    /**
     * The client transaction of a response: top Via branch and CSeq method (RFC 3261 §17.1.3).
     */
    public static ClientTransaction findClientTransaction(SipResponse response) throws SipException {
        Via via = response.getVia(true);
        if (via == null || via.getBranch() == null) {
            return null;
        }
        return (ClientTransaction) table.get(new ClientTransaction.Id(via.getBranch(), response.getCSeq().getMethod()));
    }

    /**
     * Stops and drops every transaction.
     */
    public static void clear() {
        for (Transaction t : table.values()) {
            removeTransaction(t);
            t.clean();
        }
    }
}
