package com.sonyericsson.android.socialphonebook.util;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * New implementation of AsyncQueryHandler interface. Activity passed into constructor
 * is kept as WeakReference inside.
 * @param <WeakTarget> same as the one passed into WeakAsyncQueryHandler is an Activity.
 */   
public class WeakAsyncQueryHandler<WeakTarget extends Activity> extends AsyncQueryHandler {

    private static final String TAG = "WeakAsyncQueryHandler";

    private static final int EVENT_QUERY = 1;
    
    /**
     * Held weakly so a pending query does not keep a finished activity in memory.
     */
    protected final WeakReference<WeakTarget> mActivity;
    /**
     * -1 means no query is in flight.
     */
    int mLastToken = -1;
    boolean mCanceled;
    
    /**
     * Result data of a query.
     */
    public static final class QueryResult {

        /**
         * Class member, cookie.
         */
        private final Object mCookie;
        /**
         * Class member, cursor.
         */
        private final Cursor mCursor;

        /**
         * Constructor for QueryResult.
         *
         * @param aCookie object as cookie.
         * @param aCusror cursor as result.
         */
        public QueryResult(Object aCookie, Cursor aCusror) {
            mCookie = aCookie;
            mCursor = aCusror;
        }
    }

    public WeakAsyncQueryHandler(WeakTarget aActivity) {
        super(aActivity.getContentResolver());
        mActivity = new WeakReference<WeakTarget>(aActivity);
    }

    /**
     * Cancels the last issued query.
     */
    public void cancelLastQuery() {
        // cancelOperation only removes a query that has not started yet. mCanceled also makes
        // onQueryComplete drop a result that still arrives.
        if (mLastToken != -1) {
            cancelOperation(mLastToken);
            mCanceled = true;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void startQuery(int token, Object cookie, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        // Only the latest token is tracked, so cancelLastQuery cannot cancel earlier queries still
        // running.
        mLastToken = token;
        mCanceled = false;
        super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
    }

    /**
     * Handles query on the query thread. Allows the user to
     * modify the query. This method is called on the query thread.
     * @param aActivity the activity.
     * @param aToken the token invoking this method.
     * @param aCookie the cookie.
     * @param aCursor the result from the query before any post query modifictaions.
     * @return the query result.
     */
    protected QueryResult onPostQuery(WeakTarget aActivity, int aToken, Object aCookie,
            Cursor aCursor) {
        // Returning null keeps the original cookie and cursor.
        return null;
    }

    /**
     * Handles the query complete on the UI thread. Method is called
     * after post query has been called.
     * @param aActivity the activity.
     * @param aToken the token identifying this query.
     * @param aCookie the cookie.
     * @param aCursor the final post query result
     */
    protected void onQueryComplete(WeakTarget aActivity, int aToken, Object aCookie, Cursor aCursor) {
        // do nothing.
    }
    
    /*
     * @see android.content.AsyncQueryHandler#createHandler(android.os.Looper)
     */
    @Override
    protected final Handler createHandler(Looper looper) {
        return new WeakWorkerHandler(looper);
    }

    /*
     * @see android.content.AsyncQueryHandler#onQueryComplete(int, java.lang.Object, android.database.Cursor)
     */
    @Override
    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Reset first, so a cancel after the result has arrived does nothing.
        mLastToken = -1;

        WeakTarget activity = mActivity.get();
        // The cursor is closed here because no subclass will receive it.
        if (mCanceled || activity == null || activity.isFinishing()) { // Check if canceled
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        onQueryComplete(activity, token, cookie, cursor);
    }

    /**
     * Helper class to perform query on a thread.
     */
    protected class WeakWorkerHandler extends WorkerHandler {
        public WeakWorkerHandler(Looper looper) {
            super(looper);
        }

        /** {@inheritDoc}
         *  Runs queries on the worker thread, lets onPostQuery modify the result and logs
         *  warnings if the query or the post query fails.
         */
        @Override
        public final void handleMessage(Message aMsg) {
            // Messages whose arg1 is not EVENT_QUERY are left to the base worker handler.
            if (aMsg.arg1 != EVENT_QUERY) {
                super.handleMessage(aMsg);
            } else {
                WeakTarget activity = mActivity.get();
                // activity might be gone already. Nothing to do then.
                if (activity == null) {
                    return;
                }
                ContentResolver resolver = activity.getContentResolver();
                if (resolver != null) {
                    int token = aMsg.what;
                    Cursor cursor = null;
                    WorkerArgs args = (WorkerArgs) aMsg.obj;
                    // The cursor needs to be closed if the activity is canceled when running
                    // inside this loop.
              
                    try {
                        cursor = resolver.query(args.uri, args.projection,
                                args.selection, args.selectionArgs, args.orderBy);
                        if (cursor != null) {
                            // getCount makes the query run on this worker thread rather than on
                            // first access from the UI thread.
                            cursor.getCount();
                        }
                    } catch (Exception e) {
                        // After a failed query a null cursor is passed on to onPostQuery and the
                        // UI thread.
                        SpbLog.w(TAG, "query error: " + e.toString(), e);
                    }
                    args.result = cursor;

                    activity = mActivity.get();
                    // The activity may have finished while the query ran. The cursor is closed
                    // because no reply will be sent.
                    if (activity == null || activity.isFinishing()) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        return;
                    }
                    // Extract new result cursor and cookie from a query result.
                    QueryResult result = null;
                    try {
                        // onPostQuery runs on the worker thread, so it may do slow work but must
                        // not touch views.
                        result = onPostQuery(activity, token, args.cookie, cursor);
                    } catch (Exception e) {
                        SpbLog.w(TAG, "onPostQuery error: " + e.toString(), e);
                    }
                    // A non-null result replaces both cookie and cursor; the cursor passed in is
                    // not closed here.
                    if (result != null) {
                        args.cookie = result.mCookie;
                        args.result = result.mCursor;
                        // Note: If we should return null we return the default cookie and cursor.
                    }
                    Message reply = args.handler.obtainMessage(token);
                    reply.obj = args;
                    // arg1 is copied so the base handler on the UI thread treats the reply as a
                    // query completion.
                    reply.arg1 = aMsg.arg1;
                    reply.sendToTarget();
                    return;

                }
            }
            return;
        }
    }
}
