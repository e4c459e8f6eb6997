package com.sonyericsson.android.socialphonebook.util;

import android.os.AsyncTask;

/**
 * Submits an {@link AsyncTask} for execution.
 */
public interface AsyncTaskExecutor {
    /**
     * Submits the given task with the given params.
     *
     * @param loader object that requests the execution of the task
     * @param task to be executed
     * @param params for the task
     * @return task instance
     */
    <T> AsyncTask<T, ?, ?> submit(Object loader, AsyncTask<T, ?, ?> task, T... params);
}
