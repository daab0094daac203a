/*
 * Runs gallery jobs on a ThreadPoolExecutor. Each Worker is at once the Runnable the executor
 * runs, the Future the caller keeps and the JobContext the job polls for cancellation. The result
 * is published under the worker's own monitor, with notifyAll waking any thread blocked in get or
 * waitDone. Only after that is the listener told, on the same worker thread.
 */
package com.ralsalia.gallery3d.util;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs gallery jobs on a few background threads. Each submitted job gets a Future; the listener,
 * if any, is told on the worker thread once the job has finished or was cancelled.
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    /**
     * Idle threads above the core count end after this many seconds.
     */
    private static final int KEEP_ALIVE_TIME = 10; // 10 seconds

    public interface Job<T> {
        public T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
    }

    private final ThreadPoolExecutor mExecutor;

    public ThreadPool() {
        this(CORE_POOL_SIZE, MAX_POOL_SIZE);
    }

    public ThreadPool(int initPoolSize, int maxPoolSize) {
        final AtomicInteger count = new AtomicInteger();
        // The queue is unbounded, so jobs that find the core threads busy wait in it in the order
        // they were submitted.
        mExecutor = new ThreadPoolExecutor(initPoolSize, maxPoolSize, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // One counter is shared by all threads this pool makes, so they are named
                        // gallery-pool-1, gallery-pool-2 and so on.
                        Thread t = new Thread(r, "gallery-pool-" + count.incrementAndGet());
                        // Daemon threads do not keep the process's JVM alive when only they are
                        // left.
                        t.setDaemon(true);
                        return t;
                    }
                });
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        /**
         * Volatile because cancel can be called from any thread while the worker and the job read
         * it without the lock.
         */
        private volatile boolean mIsCancelled;
        /**
         * mIsDone and mResult are only read or written while holding the worker's monitor.
         */
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            // A job cancelled before a thread picks it up is never run, and its result stays null.
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable ex) {
                    Log.w(TAG, "Exception in running a job", ex);
                }
            }
            synchronized (this) {
                // A cancel that arrives while the job runs discards whatever the job returned.
                mResult = mIsCancelled ? null : result;
                mIsDone = true;
                notifyAll();
            }
            // Called outside the lock, so a listener that calls get or isDone does not block: both
            // already see the job done.
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        @Override
        public void cancel() {
            // Only sets the flag; a running job stops early only if it checks isCancelled on its
            // JobContext.
            mIsCancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }

        @Override
        public synchronized T get() {
            waitDone();
            return mResult;
        }

        @Override
        public synchronized void waitDone() {
            // Loops because wait can return without a notify; wait also releases the monitor so
            // run can enter its synchronized block.
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, "waitDone() interrupted");
                    // An interrupted wait returns before the job is done, so get then returns the
                    // current mResult, which is still null.
                    return;
                }
            }
        }
    }
}
