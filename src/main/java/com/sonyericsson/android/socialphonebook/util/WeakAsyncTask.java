package com.sonyericsson.android.socialphonebook.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * {#link AsyncTask} wrapper which takes a weak reference to a specific type of
 * target. If target is garbage collected, the callbacks are skipped and
 * {#link AsyncTask#doInBackground(Object)} returns null. Callbacks are only
 * triggered if target still exists.
 * 
 * @param <Params>
 *            Parameter for the {#link AsyncTask#doInBackground(Object)} method
 * @param <Progress>
 *            Progress as specified in {#link AsyncTask#onProgressUpdate()}
 * @param <Result>
 *            The result from {#link AsyncTask#doInBackground(Object)}
 * @param <WeakTarget>
 *            The type of the target object
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget>
        extends AsyncTask<Params, Progress, Result> {
    
    /**
     * Held weakly so a running task does not keep the target reachable; each callback re-reads it
     * and may find it cleared.
     */
    protected WeakReference<WeakTarget> mTarget;
    
    public WeakAsyncTask(WeakTarget target) {
        super();
        mTarget = new WeakReference<WeakTarget>(target);
    }
    
    @Override
    protected final void onPreExecute() {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onPreExecute(target);
        }
    }
    
    @Override
    protected final Result doInBackground(Params... params) {
        // Read on the background thread; the target can still be collected afterwards, so
        // onPostExecute may be skipped even when this ran.
        WeakTarget target = mTarget.get();
        return target != null ? doInBackground(target, params) : null;
    }
    
    @Override
    protected final void onPostExecute(Result result) {
        final WeakTarget target = mTarget.get();
        if (target != null) {
            onPostExecute(target, result);
        }
    }
    
    protected void onPreExecute(WeakTarget target) {
    }
    
    /**
     * Only invoked while the target is reachable, so target is never null here.
     */
    protected abstract Result doInBackground(WeakTarget target, Params... params);
    
    protected void onPostExecute(WeakTarget target, Result result) {
    }
}
