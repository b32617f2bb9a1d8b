package com.oblezo.sip.stack.util;

import java.util.concurrent.ScheduledFuture;

/**
 * A job of the stack timer (SipTimer). process() does the work and returns the delay until the
 * next run; SipTimer.remove() stops the job.
 */
public abstract class MVTimerJob implements Runnable {
    /**
     * When the job is due, in ms since the epoch; 0 once it was removed.
     */
    volatile long absoluteTimeMs;
    volatile ScheduledFuture<?> scheduledFuture;
    private final boolean checkDelay;
    private final boolean repeatable;

    /**
     * @param checkDelay warn when the job runs more than SipTimer's max delay after it was due
     * @param repeatable run again after the delay process() returns; otherwise the job runs once
     */
    protected MVTimerJob(boolean checkDelay, boolean repeatable) {
        this.checkDelay = checkDelay;
        this.repeatable = repeatable;
    }

    /**
     * @return ms until the next run, 0 for none
     */
    public abstract long process();

    public boolean isCancelled() {
        return absoluteTimeMs == 0;
    }

    /**
     * ms until the job is due; negative when it is late.
     */
    public long leftoverTime() {
        return absoluteTimeMs - System.currentTimeMillis();
    }

    public void run() {
        if (isCancelled()) {
            return;
        }
        if (checkDelay && -leftoverTime() > SipTimer.maxDelayMs) {
            SipTimer.log.warn("Timer job runs " + -leftoverTime() + " ms late: " + this);
        }
        long next;
        try {
            next = process();
        } catch (Throwable e) {
            SipTimer.log.error("Timer job failed: " + this, e);
            next = 0;
        }
        // SipTimer.remove() may have come while process() ran; then the job stays removed.
        if (repeatable && next > 0 && !isCancelled()) {
            SipTimer.insert(this, next);
        }
    }
}
