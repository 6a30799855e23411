// Stand-in for the Paper API's BukkitScheduler: the ticking main thread, and async tasks and timers.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The main thread ticks 20 times a second and runs due sync tasks and posted work (console lines,
 * callSyncMethod); async tasks and timers run on a small pool, and a timer's runs never overlap.
 */
public class BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long dueTick;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        private Task(Plugin plugin, Runnable runnable, long dueTick) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.dueTick = dueTick;
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
            tasks.remove(this);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);
    private final BlockingQueue<Runnable> posted = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> due = new PriorityQueue<>(Comparator.comparingLong((Task task) -> task.dueTick));
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private long tick;
    private volatile boolean stopped;

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return runTaskLater(plugin, runnable, 0);
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        Task task = new Task(plugin, runnable, tick + Math.max(1, delay));
        due.add(task);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable, 0);
        tasks.add(task);
        task.future = pool.submit(() -> {
            guarded(runnable);
            tasks.remove(task);
        });
        return task;
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, 0);
        tasks.add(task);
        task.future = pool.scheduleAtFixedRate(() -> guarded(runnable), delay * TICK_NANOS, period * TICK_NANOS, TimeUnit.NANOSECONDS);
        return task;
    }

    /** Runs the callable on the main thread; the future completes with its result, or is cancelled after stop. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> callable) {
        FutureTask<T> future = new FutureTask<>(callable);
        posted.add(future);
        if (stopped) {
            future.cancel(false);
        }
        return future;
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** Waits up to timeoutMillis for the async tasks started so far, as start-up ends before players can join. */
    public void awaitAsyncTasks(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (tasks.stream().anyMatch(task -> task.future != null && !task.future.isDone()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Hands work to the main thread, to run before the next tick's tasks. */
    public void post(Runnable work) {
        posted.add(work);
    }

    /** Runs the main thread on the calling thread until stop is called. */
    public void runMainThread() throws InterruptedException {
        long nextTick = System.nanoTime();
        while (!stopped) {
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Runnable work = posted.poll(wait, TimeUnit.NANOSECONDS);
                if (work != null) {
                    guarded(work);
                }
                continue;
            }
            nextTick += TICK_NANOS;
            List<Task> ready = new ArrayList<>();
            synchronized (this) {
                tick++;
                while (!due.isEmpty() && due.peek().dueTick <= tick) {
                    ready.add(due.poll());
                }
            }
            for (Task task : ready) {
                if (!task.cancelled) {
                    tasks.remove(task);
                    guarded(task.runnable);
                }
            }
        }
        // Work for a main thread that no longer runs fails at once, and running async tasks may finish.
        for (Runnable work : posted) {
            if (work instanceof Future<?> future) {
                future.cancel(false);
            }
        }
        pool.shutdown();
        pool.awaitTermination(10, TimeUnit.SECONDS);
    }

    public void stop() {
        stopped = true;
    }

    private static void guarded(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException | Error e) {
            Bukkit.getServer().print("[SEVERE] Task failed: " + e);
        }
    }
}
