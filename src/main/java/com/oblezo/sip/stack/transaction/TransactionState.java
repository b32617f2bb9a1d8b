package com.oblezo.sip.stack.transaction;

/**
 * States of the transactions of RFC 3261 §17, in the order they are passed.
 */
public enum TransactionState {
    CREATED, CALLING, TRYING, PROCEEDING, COMPLETED, CONFIRMED, TERMINATED
}
