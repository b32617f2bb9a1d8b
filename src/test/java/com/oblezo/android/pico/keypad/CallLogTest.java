/*
 * Each test writes rows through call() into the CallsTable singleton and reads them back with its
 * count, query, reset and remove methods. The type constants are the values call() passes and
 * getCalls filters on. One test checks that a call id is stored only once and that the log is
 * trimmed to about 500 rows; the other checks filtering by type, grouping by number, the
 * unread-missed count and removal.
 */
package com.oblezo.android.pico.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The call log store (CallsTable in DBProvider's database): one row per call id, trimmed, read
 * back by type whatever the case it was written in, one line per number for the recents.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    private static final int INCOMING = 1;
    private static final int OUTGOING = 2;
    private static final int MISSED = 3;

    /**
     * The end time is the start plus 1000; for example, time 1000 gives end 2000.
     */
    private static void call(String number, long time, int type, String callId) {
        CallsTable.getInstance().addCall(new CallEntry(number, time, time + 1000, type, "", callId, null));
    }

    @Test
    public void aCallIsStoredOnceAndTheLogIsTrimmed() {
        call("0521234567", 1000, INCOMING, "call-1");
        // The same call id written twice must leave only one row for the number.
        call("0521234567", 1000, INCOMING, "call-1");
        assertEquals(1, CallsTable.getInstance().getCountByPhoneNumber("0521234567"));

        // 510 more rows plus the first give 511. Numbers run 0520000 to 05200509 with times 2000
        // to 2509, so the newest is i = 509, "05200509".
        for (int i = 0; i < 510; i++) {
            call("05200" + i, 2000 + i, OUTGOING, "bulk-" + i);
        }
        long kept = CallsTable.getInstance().queryCount(new StringBuilder());
        // Trimming may leave either 500 or 501 rows; both are accepted.
        assertTrue("kept " + kept, kept <= 501 && kept >= 500);
        assertEquals("052005" + "09", CallsTable.getInstance().getLastCallPhoneNumber());
    }

    @Test
    public void recentCallsAreFilteredByTypeAndGroupedByNumber() {
        call("0521111111", 1000, INCOMING, "a");
        call("0521111111", 2000, INCOMING, "b");
        call("0522222222", 3000, OUTGOING, "c");
        call("0523333333", 4000, MISSED, "d");

        // Type 0 returns every type, one entry per number with the newest first: the 4000 missed
        // call comes before the others, and 4 rows give 3 entries.
        List<CallEntry> all = CallsTable.getInstance().getCalls(0);
        assertEquals(3, all.size());
        assertEquals("0523333333", all.get(0).phoneNumber);
        List<CallEntry> missed = CallsTable.getInstance().getCalls(MISSED);
        assertEquals(1, missed.size());
        assertEquals(CallEntry.CallType.MISSED, missed.get(0).callType);
        assertEquals(1, CallsTable.getInstance().getCalls(OUTGOING).size());
        assertEquals(2, CallsTable.getInstance().getCallsByPhoneNumber("0521111111").size());

        assertEquals(1, CallsTable.getInstance().getMissedCallsCount());
        // Marks missed calls as read, so the unread count drops to 0 while the row stays.
        CallsTable.getInstance().resetReadMissedCalls();
        assertEquals(0, CallsTable.getInstance().getMissedCallsCount());

        // A null number removes missed calls for every number; a type of 0 with a number removes
        // all of that number's calls.
        CallsTable.getInstance().removeCalls(null, MISSED);
        assertEquals(0, CallsTable.getInstance().getCalls(MISSED).size());
        assertEquals(2, CallsTable.getInstance().getCalls(0).size());
        CallsTable.getInstance().removeCalls("0521111111", 0);
        assertEquals(1, CallsTable.getInstance().getCalls(0).size());
    }
}
