package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Removes a finished transaction from the table after it absorbed retransmissions (timers D, I, J,
 * K).
 */
public class RemoveTransactionJob extends MVTimerJob {
    private final Transaction transaction;

    public RemoveTransactionJob(Transaction transaction) {
        super(false, false);
        this.transaction = transaction;
    }

    @Override
    public long process() {
        TransactionManager.removeTransaction(transaction);
        transaction.setState(TransactionState.TERMINATED, null);
        transaction.clean();
        return 0;
    }

    @Override
    public String toString() {
        return " RemoveTransactionJob " + leftoverTime();
    }
}
