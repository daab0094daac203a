package com.ralsalia.gallery3d.util;

/**
 * The result of a job that runs in the background: it can be cancelled, waited for and read.
 */
public interface Future<T> {
    public void cancel();

    public boolean isCancelled();

    public boolean isDone();

    /** Waits until the job is done and returns its result (null when cancelled). */
    public T get();

    public void waitDone();
}
