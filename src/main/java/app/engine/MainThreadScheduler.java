/*
 * Runs a queue of tasks one after another through a Handler, with a delay between them. Each entry
 * is taken from the front and run once; repeat only decides how the chain goes on. A repeat entry
 * schedules the next step itself after its delay. Any other entry pauses the chain until next() is
 * called, which then schedules the next step after that entry's delay. addDelayedStep and
 * addBackgroundStep run their action on a new thread that calls next() when done. The chain stops
 * when the queue is empty or cancel is called.
 */
package app.engine;

import android.os.Handler;

import java.util.ArrayList;

public class MainThreadScheduler {
    public long asyncDelay = 30;
    public long defaultDelay = 30;
    /**
     * Created with the looper of the constructing thread, so every step runs on that thread.
     */
    public Handler handler = new Handler();
    public ArrayList<QueueEntry> pending = new ArrayList<>();
    public boolean running = false;
    public boolean waitingForAsync = false;
    public Runnable stepRunnable = () -> stepCallback();

    public class QueueEntry {
        public Runnable task;
        public long delay;
        public boolean repeat;

        public QueueEntry() {
        }
    }

    public void addStep(Runnable action) {
        addEntry(action, this.defaultDelay, true);
    }

    /**
     * With recurring false, the caller must call next() once the work is done, or the queue stops
     * there.
     */
    public void addWaitingStep(Runnable action, long delayMs, boolean recurring) {
        addEntry(action, delayMs, recurring);
    }

    public void addBackgroundStep(Runnable action) {
        addDelayedStep(action, 0L);
    }

    /**
     * The delay counts after the action finishes, not before it starts: with a delay of 500 the
     * action runs at once, then the queue waits 500 ms before the next entry.
     */
    public void addDelayedStep(Runnable action, long delayMs) {
        addEntry(() -> runInThread(action), delayMs, false);
    }

    public final void addEntry(Runnable task, long delay, boolean repeat) {
        QueueEntry entry = new QueueEntry();
        entry.task = task;
        entry.delay = delay;
        entry.repeat = repeat;
        this.pending.add(entry);
    }

    public void cancel() {
        this.handler.removeCallbacks(this.stepRunnable);
        this.running = false;
        this.pending.clear();
    }

    public void next() {
        if (!this.waitingForAsync) {
            throw new RuntimeException("Attempt continue run without async task!");
        }
        this.waitingForAsync = false;
        scheduleStep(this.asyncDelay);
    }

    public final void runThenResume(Runnable action) {
        action.run();
        next();
    }

    public final void runInThread(Runnable action) {
        new Thread(() -> runThenResume(action)).start();
    }

    public final void stepCallback() {
        runNext();
    }

    public void start(long delayMs) {
        if (this.running) {
            throw new RuntimeException("Attempt to run start task queue again!");
        }
        this.running = true;
        scheduleStep(delayMs);
    }

    public final void runNext() {
        if (this.pending.isEmpty()) {
            this.running = false;
        }
        if (!this.running) {
            return;
        }
        QueueEntry entry = this.pending.get(0);
        this.pending.remove(0);
        // The wait is set before the task runs, since its next() may come before run returns.
        if (!entry.repeat) {
            this.waitingForAsync = true;
            this.asyncDelay = entry.delay;
        }
        entry.task.run();
        if (entry.repeat) {
            this.waitingForAsync = false;
            scheduleStep(entry.delay);
        }
    }

    public final void scheduleStep(long delayMs) {
        if (this.running) {
            this.handler.postDelayed(this.stepRunnable, delayMs);
        }
    }
}
