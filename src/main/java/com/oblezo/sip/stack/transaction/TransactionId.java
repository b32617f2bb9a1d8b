package com.oblezo.sip.stack.transaction;

/**
 * The key of a transaction in the transaction table (RFC 3261 §17.1.3, §17.2.3).
 */
public abstract class TransactionId {
    public abstract boolean equals(Object obj);

    public abstract int hashCode();
}
