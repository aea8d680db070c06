/*
 * Maps JS timer ids to futures run on a single scheduler thread. All map access holds this
 * object's lock. Scheduling an id that is already in use cancels the old timer first, and one-shot
 * tasks remove their own entry before running. cancelAll shuts the scheduler down, so later
 * schedules are ignored.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledTimers {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Map<Integer, ScheduledFuture> timers = new HashMap<>();

    synchronized void cancelAll() {
        // A second call does nothing.
        if (scheduler.isShutdown()) return;
        for (ScheduledFuture f : timers.values()) {
            // cancel(true) also interrupts a task that is already running.
            f.cancel(true);
        }
        timers.clear();
        scheduler.shutdown();
    }

    synchronized void cancelTimer(int id) {
        ScheduledFuture f = timers.remove(id);
        if (f != null) f.cancel(true);
    }

    void scheduleTimer(int timerId, long delay, boolean repeat, Runnable run) {
        synchronized (this) {
            if (scheduler.isShutdown()) return;
            // The lock is reentrant, so calling the synchronized cancelTimer here is allowed.
            cancelTimer(timerId);
            Runnable task = () -> {
                // The entry is removed before running, so the map never keeps a finished one-shot
                // timer.
                if (!repeat) {
                    synchronized (this) {
                        timers.remove(timerId);
                    }
                }
                run.run();
            };
            // A fixed-delay schedule needs a positive period.
            ScheduledFuture f = repeat
                    ? scheduler.scheduleWithFixedDelay(task, delay, Math.max(delay, 1L), TimeUnit.MILLISECONDS)
                    : scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
            timers.put(timerId, f);
        }
    }
}
