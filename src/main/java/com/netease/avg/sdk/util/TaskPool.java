package com.netease.avg.sdk.util;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread pool whose queued tasks run by priority: the lowest number first, tasks of one
 * priority in the order they were submitted.
 */
public class TaskPool extends ThreadPoolExecutor {
    private final AtomicLong mSequence = new AtomicLong();

    public TaskPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                    PriorityBlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public void submit(Runnable task, int priority) {
        execute(new PriorityTask(task, priority, mSequence.getAndIncrement()));
    }

    /**
     * What the priority queue holds: the task with its priority and submission number.
     */
    private static class PriorityTask implements Runnable, Comparable<PriorityTask> {
        private final Runnable task;
        private final int priority;
        private final long sequence;

        PriorityTask(Runnable task, int priority, long sequence) {
            this.task = task;
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(PriorityTask other) {
            if (priority != other.priority) {
                return priority < other.priority ? -1 : 1;
            }
            return sequence < other.sequence ? -1 : (sequence == other.sequence ? 0 : 1);
        }
    }
}
