/*
 * Keeps one named HandlerThread per worker name in a static map, each paired with a Handler bound
 * to that thread's looper. getHandler creates a worker on first use and returns the same handler
 * afterwards, and post sends a Runnable to it. quit does not stop the thread at once; it queues a
 * quit task behind work already posted. cancelQuit removes that pending task so the worker keeps
 * running. Every map read and write holds the map's own monitor.
 */
package com.dranoto.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

public class HandlerThreadPool {

    private static class WorkerThread {

        private String name;

        private HandlerThread thread;

        private Handler handler;

        public WorkerThread(String workerName) {
            this.name = workerName;
            thread = new HandlerThread(workerName);
            thread.start();
            // The Handler is built after start() because getLooper() waits until the started
            // thread has prepared its looper.
            handler = new Handler(thread.getLooper());
        }

        /**
         * Runs on the worker itself, so tasks queued before quit() still finish. Dropping the
         * entry, under the same lock as the quit, lets getHandler start a fresh thread and never
         * hand out this quitting one.
         */
        private Runnable quitTask = new Runnable() {

            @Override
            public void run() {
                synchronized (handlers) {
                    handlers.remove(name);
                    thread.quit();
                }
            };

        };
    }

    /**
     * Workers are keyed by name, so a second getHandler with the same name returns the existing
     * handler.
     */
    private static Map<String, WorkerThread> handlers = new HashMap<String, WorkerThread>();

    public static Handler getHandler(String workerName) {
        synchronized (handlers) {
            WorkerThread workerThread = handlers.get(workerName);
            if(workerThread == null) {
                workerThread = new WorkerThread(workerName);
                handlers.put(workerName, workerThread);
            }
            return workerThread.handler;
        }
    }

    public static void post(String name, Runnable r) {
        synchronized (handlers) {
            // getHandler takes the same monitor again, which Java's reentrant locks allow.
            getHandler(name).post(r);
        }
    }

    public static void quit(String name) {
        synchronized (handlers) {
            WorkerThread workerThread = handlers.get(name);
            if(workerThread != null) {
                // Until the quit task runs, the entry stays in the map, so getHandler still
                // returns this worker's handler.
                workerThread.handler.post(workerThread.quitTask);
            }
        }
    }

    public static void cancelQuit(String name) {
        synchronized (handlers) {
            WorkerThread workerThread = handlers.get(name);
            if(workerThread != null) {
                // removeCallbacks drops every pending copy, so several quit calls are all undone
                // by one cancelQuit.
                workerThread.handler.removeCallbacks(workerThread.quitTask);
            }
        }
    }
}
