/*
 * Timer job that asks UdpTransport's current queue to run threadTerminator, then returns the
 * queue's udpInspectionInterval. When no queue exists, it returns 0 without inspecting.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Periodic load inspection of the UDP parser threads (UdpQueue.threadTerminator).
 */
class UdpParserTerminatorJob extends MVTimerJob {
    UdpParserTerminatorJob() {
        super(false, true);
    }

    @Override
    public long process() {
        // Read once into a local, because the volatile field can be replaced between the check and
        // the use.
        UdpQueue queue = UdpTransport.queue;
        if (queue == null) {
            return 0;
        }
        queue.threadTerminator();
        return queue.udpInspectionInterval;
    }
}
