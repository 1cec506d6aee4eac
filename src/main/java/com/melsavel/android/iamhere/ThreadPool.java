/*
 * Runs queued Runnables on a fixed number of worker threads that share one FIFO queue guarded by
 * the queue's own monitor. The constructor starts every worker at once. enqueue appends a task and
 * wakes one waiting worker; each worker loops forever, taking the head task and running it outside
 * the lock, then logging the states of all workers.
 */
package com.melsavel.android.iamhere;

import android.util.Log;

import com.melsavel.android.iamhere.motionchange.FilesHelper;

import java.util.LinkedList;

public class ThreadPool {

    /**
     * Shared by all workers; every access happens inside synchronized (taskQueue).
     */
    private LinkedList<Runnable> taskQueue = new LinkedList<Runnable>();
    private WorkerThread[] threads;

    public ThreadPool(int threadPoolCount) {
        threads = new WorkerThread[threadPoolCount];

        for (int i = 0; i < threads.length; i++) {
            threads[i] = new WorkerThread();
            threads[i].start();

            Log.i("THREADPOOL", threads[i].getState().toString());
            FilesHelper.appendThreadPoolLog(threads[i].getState().toString());
        }
    }

    /**
     * notify wakes a single waiting worker, matching the single task just added.
     */
    public void enqueue(Runnable item) {
        synchronized (taskQueue) {
            taskQueue.addLast(item);
            taskQueue.notify();
        }
    }

    public class WorkerThread extends Thread {

        @Override
        public void run() {

            Runnable item;

            while (true) {
                synchronized (taskQueue) {
                    // Waiting inside a loop re-checks the queue after every wakeup, so a worker
                    // never removes from an empty queue; an interrupt is logged and the worker
                    // goes back to waiting.
                    while (taskQueue.isEmpty()) {
                        try {
                            taskQueue.wait();
                        } catch (InterruptedException e) {
                            Log.i("THREADPOOL", e.getMessage());
                        }
                    }

                    item = taskQueue.removeFirst();
                }

                // Exceptions from a task are caught and printed so the worker keeps running;
                // checkState is skipped when the task throws.
                try {
                    item.run();
                    checkState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void checkState(){

            for (int i = 0; i < threads.length; i++) {
                Log.i("THREADPOOL: " + i, threads[i].getState().toString());
                FilesHelper.appendThreadPoolLog(i + " " + threads[i].getState().toString());
            }
        }
    }
}
