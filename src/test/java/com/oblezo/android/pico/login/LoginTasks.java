package com.oblezo.android.pico.login;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs the login screens' AsyncTasks when a test says so: each task's work on the test thread, its result on the
 * main looper, so that a test can point the app at its stand-ins before the first request goes out.
 */
public class LoginTasks implements Executor {
    private final List<Runnable> queued = new ArrayList<Runnable>();

    public LoginTasks() {
        ShadowPausedAsyncTask.overrideExecutor(this);
    }

    @Override
    public synchronized void execute(Runnable task) {
        queued.add(task);
    }

    /** Runs the queued tasks, and those their results start, until none is left. */
    public void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Runnable next;
            synchronized (this) {
                if (queued.isEmpty()) {
                    return;
                }
                next = queued.remove(0);
            }
            next.run();
        }
    }
}
