/*
 * Drives MainThreadScheduler under Robolectric by advancing the paused main looper by hand and
 * recording each step's run in a shared list. Steps are queued with the add methods and start only
 * after start. Each test checks which steps ran and in what order when a step waits for next, runs
 * on a background thread, or calls cancel.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainThreadSchedulerTest {
    /**
     * Synchronized because the background step adds to this list from a thread other than the test
     * thread.
     */
    public final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    public final MainThreadScheduler scheduler = new MainThreadScheduler();

    /**
     * Moves the looper clock in 10 ms slices and sleeps 2 ms of real time after each, so work on
     * other threads can post back; run(500) makes 50 slices.
     */
    public void run(long millis) throws InterruptedException {
        for (long time = 0; time < millis; time += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void waitingStepHoldsTheSequenceUntilNext() throws Exception {
        scheduler.addStep(() -> ran.add("first"));
        scheduler.addWaitingStep(() -> ran.add("waiting"), 30L, false);
        scheduler.addStep(() -> ran.add("after"));
        scheduler.start(50L);
        run(500);
        assertEquals(List.of("first", "waiting"), ran);
        // Releases the waiting step, so one more short run is enough for "after" to follow.
        scheduler.next();
        run(100);
        assertEquals(List.of("first", "waiting", "after"), ran);
    }

    @Test
    public void backgroundStepRunsOffTheMainThreadThenTheSequenceGoesOn() throws Exception {
        // A one-slot array, because the lambda can only capture an effectively final local, yet
        // must hand back the thread it ran on.
        Thread[] thread = new Thread[1];
        scheduler.addBackgroundStep(() -> {
            thread[0] = Thread.currentThread();
            ran.add("background");
        });
        scheduler.addDelayedStep(() -> ran.add("delayed"), 100L);
        scheduler.addStep(() -> ran.add("after"));
        scheduler.start(0L);
        run(500);
        assertEquals(List.of("background", "delayed", "after"), ran);
        assertNotSame(Looper.getMainLooper().getThread(), thread[0]);
    }

    @Test
    public void cancelDropsTheStepsStillQueued() throws Exception {
        scheduler.addStep(() -> ran.add("first"));
        // Cancelling from inside a running step must also drop the step queued after it.
        scheduler.addStep(scheduler::cancel);
        scheduler.addStep(() -> ran.add("never"));
        scheduler.start(0L);
        run(300);
        assertEquals(List.of("first"), ran);
    }
}
