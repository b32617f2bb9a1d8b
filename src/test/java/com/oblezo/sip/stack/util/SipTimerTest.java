/*
 * Checks how SipTimer reschedules a job from the value its process() returns. CountingJob hands
 * back its preset delays in turn and then 0, and the tests expect 0 to end the job. They also
 * expect remove to cancel a job, whether it is still waiting or is being removed from inside its
 * own process(). One timer is started for the whole class, so both tests share it.
 */
package com.oblezo.sip.stack.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class SipTimerTest {
    /**
     * Returns the given delays one after the other, then 0.
     */
    static class CountingJob extends MVTimerJob {
        /**
         * Each run takes its own index from getAndIncrement, and that index picks the delay to
         * return.
         */
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch done;
        final long[] delays;

        CountingJob(long... delays) {
            super(false, true);
            this.delays = delays;
            // The latch waits for one run more than there are delays, because the last run returns
            // 0; for (20, 20) it opens at the third run.
            done = new CountDownLatch(delays.length + 1);
        }

        public long process() {
            int n = runs.getAndIncrement();
            done.countDown();
            // Any run past the end of the array returns 0.
            return n < delays.length ? delays[n] : 0;
        }
    }

    @BeforeClass
    public static void startTimer() {
        // Runs once before any test.
        SipTimer.initialize(2);
    }

    @Test
    public void jobRunsAgainAfterTheDelayItReturns() throws Exception {
        CountingJob job = new CountingJob(20, 20);
        long start = System.currentTimeMillis();
        // The first run comes after 10 ms and the next two after 20 ms each, so the third run
        // cannot count the latch down before 10 + 20 + 20 = 50 ms.
        SipTimer.insert(job, 10);
        assertTrue(job.done.await(2, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 50);
        // If returning 0 still rescheduled the job, a fourth run would show up during this extra
        // wait.
        Thread.sleep(100);
        assertEquals(3, job.runs.get());
    }

    @Test
    public void removedJobStops() throws Exception {
        CountingJob pending = new CountingJob();
        SipTimer.insert(pending, 1000);
        // A positive leftover time shows the job is waiting inside the timer when it is removed.
        assertTrue(pending.leftoverTime() > 0);
        SipTimer.remove(pending);
        assertTrue(pending.isCancelled());

        // removed while process() runs: not scheduled again
        CountingJob running = new CountingJob(10, 10) {
            public long process() {
                // The job removes itself before super.process() returns 10, so the timer must not
                // insert it again with that delay.
                SipTimer.remove(this);
                return super.process();
            }
        };
        SipTimer.insert(running, 10);
        // Polls for the first run for up to 200 × 10 ms = 2 s.
        for (int i = 0; i < 200 && running.runs.get() == 0; i++) {
            Thread.sleep(10);
        }
        // This wait covers ten of the 10 ms delays, so any second run would be counted.
        Thread.sleep(100);
        assertEquals(0, pending.runs.get());
        assertEquals(1, running.runs.get());
    }
}
