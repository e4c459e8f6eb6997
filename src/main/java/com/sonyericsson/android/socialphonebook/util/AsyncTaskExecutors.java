/*
 * Hands out AsyncTaskExecutor instances backed by the shared AsyncTask thread pool, so submitted
 * tasks may run in parallel instead of one after another.
 */
package com.sonyericsson.android.socialphonebook.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Makes {@link AsyncTaskExecutor}s that run tasks on the AsyncTask thread pool.
 */
public final class AsyncTaskExecutors {

    private AsyncTaskExecutors() {
    }

    /**
     * @return an executor that runs each submitted task on {@link AsyncTask#THREAD_POOL_EXECUTOR}
     */
    public static AsyncTaskExecutor createAsyncTaskExecutor() {
        return new SimpleAsyncTaskExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs each submitted task on one executor; the loader is not used.
     */
    private static class SimpleAsyncTaskExecutor implements AsyncTaskExecutor {
        private final Executor mExecutor;

        SimpleAsyncTaskExecutor(Executor aExecutor) {
            mExecutor = aExecutor;
        }

        @Override
        public <T> AsyncTask<T, ?, ?> submit(Object loader, AsyncTask<T, ?, ?> task,
                T... params) {
            // executeOnExecutor throws IllegalStateException for a task that has already started.
            // The returned task is the one passed in, so callers can cancel it.
            return task.executeOnExecutor(mExecutor, params);
        }
    }
}
