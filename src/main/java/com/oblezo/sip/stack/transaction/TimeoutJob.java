package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * A transaction timer that ends waiting (timers B, F, H and the no-answer limit of a server).
 */
public class TimeoutJob extends MVTimerJob {
    private final Transaction transaction;

    public TimeoutJob(Transaction transaction) {
        super(false, false);
        this.transaction = transaction;
    }

    @Override
    public long process() {
        transaction.timeoutCallback();
        return 0;
    }

    @Override
    public String toString() {
        return " TimeoutJob " + leftoverTime();
    }
}
