package com.oblezo.android.pico.ui;

import java.util.concurrent.Semaphore;

/**
 * Lets at most the given number of threads in at once. A thread that already holds it may take it
 * again (the tables lock once in a public method and again in the private one it calls); it is
 * given back when every lock of that thread was released.
 */
public class ThreadsSyncer {

    private final Semaphore semaphore;

    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    public ThreadsSyncer(int permits) {
        semaphore = new Semaphore(permits, true);
    }

    public void lock() {
        int[] held = depth.get();
        if (held[0] == 0) {
            semaphore.acquireUninterruptibly();
        }
        held[0]++;
    }

    public void release() {
        int[] held = depth.get();
        if (held[0] == 0) {
            return;
        }
        held[0]--;
        if (held[0] == 0) {
            semaphore.release();
        }
    }
}
