package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * The timer of a NIDialog: resubscribe (client) or subscription expiry (server).
 */
public class DialogTimeoutJob extends MVTimerJob {
    private final NIDialog dialog;

    public DialogTimeoutJob(NIDialog dialog) {
        super(false, false);
        this.dialog = dialog;
    }

    @Override
    public long process() {
        dialog.timeoutCallback();
        return 0;
    }
}
