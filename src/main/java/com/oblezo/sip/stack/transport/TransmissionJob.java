package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Retransmission over UDP (RFC 3261 timers A, E, G): resends the message, doubling the interval up
 * to the maximum, until the maximum duration has passed.
 */
public class TransmissionJob extends MVTimerJob {
    private final SipMessage message;
    private final TransportInfo ti;
    private final int maxInterval;
    private final long endTime;
    private volatile int interval;
    private int count;

    public TransmissionJob(SipMessage message, TransportInfo ti, int initialInterval, int maxInterval, int maxDuration) {
        super(false, true);
        this.message = message;
        this.ti = ti;
        this.interval = initialInterval;
        this.maxInterval = maxInterval;
        this.endTime = System.currentTimeMillis() + maxDuration;
    }

    /**
     * After a provisional response the request is resent every maximum interval (timer E).
     */
    public void setIntervalToMax() {
        interval = maxInterval;
    }

    @Override
    public long process() {
        if (System.currentTimeMillis() >= endTime) {
            return 0;
        }
        try {
            TransportManager.sendMessage(message, ti, 0);
            count++;
        } catch (Throwable e) {
            return 0;
        }
        interval = Math.min(interval * 2, maxInterval);
        return interval;
    }

    @Override
    public String toString() {
        return " TransmissionJob #" + count + " interval: " + interval;
    }
}
