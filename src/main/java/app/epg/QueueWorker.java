/*
 * Runnable whose kind chooses its job: kind 0 registers observers on the ProgramGuideManager's
 * repository, and any other kind drains a TaskQueue. Draining takes items from the queue under its
 * lock and runs each one outside the lock, with the thread renamed after the item. Each outcome is
 * reported back to the queue, and the loop continues until the queue returns no item.
 */
package app.epg;

import com.google.android.gms.internal.measurement.v3_2;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class QueueWorker implements Runnable {
    public final int kind;
    public final Object target;

    public QueueWorker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                ((ProgramGuideManager) obj).repository.registerObservers();
                return;
            default:
                app.media2.TaskQueue taskQueue = (app.media2.TaskQueue) obj;
                app.media2.Item item;
                synchronized (taskQueue) {
                    // runCount is incremented and the first item is polled in one locked step. A
                    // null poll ends the run immediately.
                    taskQueue.runCount = taskQueue.runCount + 1;
                    item = taskQueue.poll();
                }
                if (item == null) {
                    return;
                }
                Thread currentThread = Thread.currentThread();
                String name = currentThread.getName();
                try {
                    while (true) {
                        currentThread.setName(item.name);
                        Logger logger = taskQueue.logger;
                        app.media2.Owner owner = item.owner;
                        ce.Tracker.track(owner);
                        // Timing is measured only when FINE logging is enabled; otherwise nanoTime
                        // stays -1 and no messages are built.
                        boolean isLoggable = logger.isLoggable(Level.FINE);
                        long nanoTime;
                        if (isLoggable) {
                            nanoTime = System.nanoTime();
                            v3_2.e(logger, item, owner, "starting");
                        } else {
                            nanoTime = -1;
                        }
                        long nextDelay;
                        try {
                            // runOnce returns the delay that is passed to complete along with
                            // success true.
                            nextDelay = item.runOnce();
                        } catch (Throwable th) {
                            if (isLoggable) {
                                v3_2.e(logger, item, owner, "failed a run in " + v3_2.v(System.nanoTime() - nanoTime));
                            }
                            throw th;
                        }
                        if (isLoggable) {
                            v3_2.e(logger, item, owner, "finished run in " + v3_2.v(System.nanoTime() - nanoTime));
                        }
                        app.media2.Item next;
                        // Completing the finished item and polling the next one happen inside one
                        // synchronized block on the queue.
                        synchronized (taskQueue) {
                            app.media2.TaskQueue.complete(taskQueue, item, nextDelay, true);
                            next = taskQueue.poll();
                        }
                        if (next == null) {
                            return;
                        }
                        item = next;
                    }
                } catch (Throwable th) {
                    synchronized (taskQueue) {
                        app.media2.TaskQueue.complete(taskQueue, item, -1, false);
                    }
                    if (!(th instanceof InterruptedException)) {
                        throw th;
                    }
                    Thread.currentThread().interrupt();
                } finally {
                    currentThread.setName(name);
                }
        }
    }
}
