/*
 * Tests the singleton async task manager. A task's result is passed to its callback, and a
 * submission past the inflight cap is dropped and counted. The main-thread variant runs its
 * callback through the Executor it is given, and a throwing task neither calls its callback nor
 * keeps its slot. Tasks finish on other threads, so tests wait on latches or poll getInflightTasks
 * rather than assume completion. The cap captured at construction is restored only after all work
 * from the test has drained.
 */
package com.lanrelin.optimization.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AsyncTaskManagerTest {
    private final AsyncTaskManager tasks = AsyncTaskManager.getInstance();
    private final int capBefore = tasks.getMaxInflightTasks();

    @AfterEach
    void restoreCap() throws InterruptedException {
        // Waiting before restoring the cap means no task from this test is still holding a slot
        // when the next test starts.
        waitForNoneInflight();
        tasks.setMaxInflightTasks(capBefore);
    }

    @Test
    void submitAsyncRunsTheTaskThenTheCallback() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A copy-on-write list, because task and callback may add from worker threads while the
        // test thread reads.
        List<String> order = new CopyOnWriteArrayList<>();
        tasks.submitAsync(() -> {
            order.add("task");
            return 21;
        }, result -> {
            order.add("callback " + result * 2);
            done.countDown();
        });
        // The 5-second bound turns a callback that never runs into a failure instead of a hang.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The task returns 21 and the callback records 42, so the result arrives unchanged and the
        // callback runs after the task.
        assertEquals(List.of("task", "callback 42"), order);
    }

    @Test
    void pastTheInflightCapATaskIsDroppedAndCounted() throws InterruptedException {
        // Sixty-four tasks blocked on release fill every slot under a cap of 64. Each keeps its
        // slot until release is counted down or its 10-second wait ends.
        tasks.setMaxInflightTasks(64);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger callbacks = new AtomicInteger();
        for (int i = 0; i < 64; i++) {
            tasks.submitAsync(() -> await(release), ok -> callbacks.incrementAndGet());
        }
        long dropped = tasks.getDroppedTasks();
        // The 65th submission is dropped: the drop counter rises by one and its callback, which
        // would add 1000, never runs, so callbacks ends at exactly 64.
        tasks.submitAsync(() -> true, ok -> callbacks.addAndGet(1000));
        assertEquals(dropped + 1, tasks.getDroppedTasks());

        release.countDown();
        waitForNoneInflight();
        assertEquals(64, callbacks.get());
    }

    @Test
    void theMainThreadCallbackRunsOnTheGivenExecutor() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger viaExecutor = new AtomicInteger();
        // Marks the current thread as inside the executor's run, so the callback can tell it was
        // invoked through mainThread and not called directly.
        ThreadLocal<Boolean> onMain = ThreadLocal.withInitial(() -> false);
        Executor mainThread = runnable -> {
            viaExecutor.incrementAndGet();
            onMain.set(true);
            try {
                runnable.run();
            } finally {
                onMain.set(false);
            }
        };
        AtomicInteger ranOnMain = new AtomicInteger();
        tasks.submitAsyncWithMainThreadSync(() -> "chunk", result -> {
            if (onMain.get()) {
                ranOnMain.incrementAndGet();
            }
            done.countDown();
        }, mainThread);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The executor was used exactly once, and the callback ran inside it.
        assertEquals(1, viaExecutor.get());
        assertEquals(1, ranOnMain.get());
    }

    @Test
    void aFailingTaskSkipsItsCallbackAndFreesItsSlot() throws InterruptedException {
        AtomicInteger callbacks = new AtomicInteger();
        long completed = tasks.getCompletedTasks();
        tasks.submitAsync(() -> {
            throw new IllegalStateException("task fails");
        }, result -> callbacks.incrementAndGet());
        waitForNoneInflight();
        assertEquals(0, callbacks.get());
        // The completed count is unchanged, so a failure is not counted as completion. The
        // preceding wait shows the slot was freed anyway.
        assertEquals(completed, tasks.getCompletedTasks());
    }

    /**
     * Returns false on timeout or interrupt, and sets the interrupt flag again so the worker
     * thread still sees it.
     */
    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void waitForNoneInflight() throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds; the final assertion fails the test if any task is
        // still inflight then.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (tasks.getInflightTasks() > 0 && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(0, tasks.getInflightTasks());
    }
}
