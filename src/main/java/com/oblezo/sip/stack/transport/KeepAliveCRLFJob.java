/*
 * Timer job behind Connection.startCRLFKeepAlive. Its first run sends a ping. If waitPongMs is
 * positive, it then arms a second run that treats reaching it as a missed pong and reports
 * pongTimeout to the connection. With waitPongMs at zero it simply pings every sendPingMs.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

public class KeepAliveCRLFJob extends MVTimerJob {
    private Connection connection;
    private long sendPingMs;
    private long waitPongMs;
    /**
     * Never cleared in this class, so once it is set the next run always reports a pong timeout. A
     * fresh job from startCRLFKeepAlive starts over.
     */
    private boolean pingWasSend;

    public KeepAliveCRLFJob(Connection connection, long sendPingTimeMs, long waitPongTimeMs) {
        super(false, true);
        this.connection = connection;
        this.sendPingMs = sendPingTimeMs;
        this.waitPongMs = waitPongTimeMs;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KeepAliveCRLFJob ");
        if (pingWasSend) {
            sb.append(" wait pong ");
        } else {
            sb.append(" before send ping ");
        }
        if (isCancelled()) {
            sb.append(" canceled");
        } else {
            sb.append(" time: " + leftoverTime());
        }
        return sb.toString();
    }
    @Override
    public long process() {
        // With sendPingMs=30000 and waitPongMs=10000, the first run sends a ping and returns
        // 10000. Ten seconds later the second run calls pongTimeout and returns 0.
        if (pingWasSend == false) {
            connection.sendPing();
            if (waitPongMs > 0) {
                // next schedule wait pong
                pingWasSend = true;
                return waitPongMs;
            }
            // pong disabled
            return sendPingMs;
        } else {
            connection.pongTimeout();
            // exit, connection CLOSED, don't restart
            return 0;
        }
    }
}
