/*
 * Takes search keys from the caller, queues them on a background HandlerThread, and forwards each
 * one to the contact search owned by a bound SmartSearchCachingService. The constructor starts and
 * binds that service on a separate thread, and mCachingService stays null until onServiceConnected
 * runs. If the service is still missing when a key is handled, searchImpl polls briefly and then
 * stores the key in mMissedKey, so the connection callback can replay it. The listener gets
 * onQueryComplete(null) when search is disabled or the service never arrives. SearchKey strips
 * separators from the key and, when the key starts with '+' and has a country code, keeps the
 * national part so the SQL can match numbers stored either way.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.Configuration;
import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.util.CallLogContentHelper;
import com.sonyericsson.android.socialphonebook.util.CountryCodesUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.lang.ref.WeakReference;

/**
 * Smart search engine .  it manges the search.  all the search request
 * should send here.
 *
 */
public class SmartSearchEngine {

    private static final String TAG = "SmartSearchEngine";
    /**
     * Used as the Message.what for every queued search; sendSearchMessage removes pending messages
     * with this token so only the newest key runs, and destroy clears them too.
     */
    private static final int SEARCH_TOKEN = 0x01; //token for search cancel
    /**
     * Delay handed to the contact search with every key that searchImpl forwards; a key replayed
     * on connect uses 0 instead.
     */
    private static final int SEARCH_DELAY_MILLIS = 100; 

    /**
     * Receives a null result whenever a key cannot be forwarded; destroy sets it to null, which
     * turns that report into a no-op.
     */
    public CallLogContentHelper.OnQueryCompleteListener mListener;
    private Context mContext;
    private SearchHandler mSearchHandler;
    /**
     * Serializes the lazy creation of mSearchHandler with the posting of search messages, so two
     * callers cannot each create a HandlerThread.
     */
    private final Object mLock = new Object();

    private boolean mFlagTestCaseRunning = false;
    /**
     * Read once in the constructor from Configuration, defaulting to true; when false, searchImpl
     * goes straight to the null result.
     */
    private boolean isSmartSearchEnabled = true;
    // caching service
    private SmartSearchCachingService mCachingService;
    /**
     * Holds the last key searchImpl could not forward because the service was not bound; a
     * successful forward clears it.
     */
    private String mMissedKey; //for search on service ready

    /**
     * Set by the worker thread in connectCachingService from bindService's return value; destroy
     * unbinds only when it is true.
     */
    private boolean mCachingServiceBinded = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            SpbLog.d(TAG, " ServiceDisconnected");
            mCachingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SpbLog.d(TAG, " ServiceConnected");
            // The cast to LocalBinder works only because the service runs in this process and
            // returns its local binder.
            mCachingService = ((SmartSearchCachingService.LocalBinder) service).getService();
            if (mCachingService != null) {
                // mEngine is used because inside this anonymous class 'this' would mean the
                // connection, not the engine.
                mCachingService.mContactSearch.setEngine(mEngine);
                mCachingService.mContactSearch.resume();

                // search the key that came in before the service was ready
                if (mMissedKey != null) {
                    // Replays the key that searchImpl gave up on, with no delay, now that the
                    // contact search can take it.
                    mCachingService.mContactSearch.sendSearchMessage(
                        new SearchKey(mMissedKey), 0);
                }

            }

        }

    };

    public boolean isTestRunning() {
        return mFlagTestCaseRunning;
    }

    public void setTestCaseRunningFalg(boolean running) {
        SpbLog.d(TAG, "set mFlagTestCaseRunning=" + running);
        mFlagTestCaseRunning = running;
    }

    /**
     * Reference to this engine, used by the anonymous ServiceConnection above; it is set in the
     * constructor.
     */
    private SmartSearchEngine mEngine;

    public SmartSearchEngine(Context context,
            CallLogContentHelper.OnQueryCompleteListener listener) {
        // The flag is read before binding starts; passing true means search stays enabled when the
        // setting is absent.
        isSmartSearchEnabled = Configuration.getInstance(context).getEnableSmartSearch(true);
        mContext = context;
        mListener = listener;
        // Starting and binding run on a new thread, so the constructor returns before the service
        // is connected; searchImpl's polling and mMissedKey cover that gap.
        connectCachingService();
        mEngine = this;
        int bgColor = mContext.getResources()
            .getColor(R.color.smart_search_highlight_background_color);
        // The highlight background color goes into the static HighlightStyleFactory; destroy()
        // later destroys that factory's instance.
        HighlightStyleFactory.setBackgroundColor(bgColor);
    }

    public void pause() {
    }

    private void connectCachingService() {

        SpbLog.d(TAG, " connectCachingService start");
        new Thread(new Runnable() {

            @Override
            public void run() {
                // startService is called before bindService so the service keeps running after
                // this engine unbinds; BIND_AUTO_CREATE then connects to the running instance.
                getContext().getApplicationContext().startService(
                    new Intent(SmartSearchContants.SMART_SEARCH_CACHING_SERVICE_ACTION)
                    .setClass(getContext(), SmartSearchCachingService.class));
                mCachingServiceBinded = getContext().getApplicationContext().bindService(
                    new Intent(SmartSearchContants.SMART_SEARCH_CACHING_SERVICE_ACTION)
                    .setClass(getContext(), SmartSearchCachingService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
                SpbLog.d(TAG, " connectCachingService mCachingServiceBinded="
                    + (mCachingServiceBinded ? "yes" : "no"));
            }
        }).start();

        SpbLog.d(TAG, " connectCachingService end");
    }

    public void onResume() {
        if (mCachingService != null) {
            mCachingService.mContactSearch.resume();
        }
    }

    /**
     * The engine is detached from the contact search before unbinding, and the handler's looper is
     * quit, which ends the background thread; a later search would build a new HandlerThread
     * because mSearchHandler is null again.
     */
    public void destroy() {
        if (mCachingService != null) {
            mCachingService.mContactSearch.setEngine(null);
        }
        if (mCachingServiceBinded) {
            mContext.getApplicationContext().unbindService(mConnection);
        }
        HighlightStyleFactory.getInstance().destroy();

        if (mSearchHandler != null) {
            mSearchHandler.removeMessages(SEARCH_TOKEN);
            mSearchHandler.getLooper().quit();
        }
        mSearchHandler = null;
        mListener = null;
        mContext = null;
    }

    /**
     * Search the keyword in contacts.
     * @param key the search keyword.
     */
    public void search(String key) {
        // A null or empty key is dropped here and never reaches the handler thread.
        if (!TextUtils.isEmpty(key)) {
            SpbLog.d(TAG, "search(" + key + ")");
            sendSearchMessage(key);
        }
    }

    // searchImpl reports a null result to the listener when
    // search is disabled or the service is not ready
    private void searchImpl(String key) {

        // Runs on the search HandlerThread, so the waiting below blocks only that thread, not the
        // caller.
        SpbLog.d(TAG, "isSmartSearchEnabled=" + isSmartSearchEnabled);
        if (isSmartSearchEnabled) {

            SearchKey searchKey = new SearchKey(key);

            // The loop waits at most five times for 100 ms each: count goes 5, 4, 3, 2, 1 with a
            // sleep after each, and the sixth check sees 0 and breaks, so the wait is about 500
            // ms.
            int count = 5;
            while (mCachingService == null) {

                if (count-- <= 0)
                    break;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    SpbLog.e(TAG, "wait mCachingService sleep error");
                }
                SpbLog.w(TAG, "mCachingService not ready");
            }

            if (mCachingService != null) {
                mCachingService.mContactSearch.setEngine(this);
                mCachingService.mContactSearch.sendSearchMessage(
                    searchKey, SEARCH_DELAY_MILLIS);
                mMissedKey = null;
                return;
            } else {
                // The key is kept for onServiceConnected to replay, and control falls through to
                // report a null result to the listener.
                mMissedKey = key;
            }
        }

        // The field is copied to a local first, so a destroy() that clears mListener between the
        // check and the call cannot cause a null dereference.
        final CallLogContentHelper.OnQueryCompleteListener listener = mListener;
        if (listener != null) {
            listener.onQueryComplete(null);
        }

    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Puts the key at the front of the queue only when no search is pending, so it never replaces
     * a queued key; otherwise the obtained message is simply discarded.
     */
    public void sendSearchMessageWeak(String key) {

        synchronized (mLock) {
            if (initSearchHandler()) {
                Message msg = mSearchHandler.obtainMessage(SEARCH_TOKEN);
                msg.obj = key;
                if (!mSearchHandler.hasMessages(SEARCH_TOKEN)) {
                    mSearchHandler.sendMessageAtFrontOfQueue(msg);
                }
            }
        }
    }

    private void sendSearchMessage(String key) {
        synchronized (mLock) {
            if (initSearchHandler()) {
                Message msg = mSearchHandler.obtainMessage(SEARCH_TOKEN);
                msg.obj = key;
                // Removing pending searches first means fast typing of "1", "12", "123" before the
                // handler runs leaves only "123" to search.
                mSearchHandler.removeMessages(SEARCH_TOKEN);
                mSearchHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Called only while mLock is held; getLooper blocks until the new thread has prepared its
     * looper, and returns null only if that thread is not alive.
     */
    private boolean initSearchHandler() {
        if (mSearchHandler == null) {
            final int tid = android.os.Process.THREAD_PRIORITY_BACKGROUND;
            HandlerThread thread = new HandlerThread(TAG, tid);
            thread.start();
            final Looper looper = thread.getLooper();
            if (looper == null) {
                SpbLog.d(TAG, "thread.getLooper() returned null");
                return false; // would only happen on error
            }
            mSearchHandler = new SearchHandler(looper, this);
        }
        return true;
    }

    /**
     * Static, and holds the engine only through a WeakReference, so queued messages do not keep a
     * discarded engine alive; once the engine is collected, messages are ignored.
     */
    private static class SearchHandler extends Handler {

        private WeakReference<SmartSearchEngine> mWeakRef;

        public SearchHandler(Looper looper, SmartSearchEngine engine) {
            super(looper);
            mWeakRef = new WeakReference<SmartSearchEngine>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            SmartSearchEngine engine = mWeakRef.get();
            if (engine == null) {
                return;
            }
            switch (msg.what) {
                case SEARCH_TOKEN: {

                    String key = (String)msg.obj;
                    engine.searchImpl(key);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The search keyword object.  it include the original key ,the striped
     * key and the number part when has the country code.
     * 
     */
    public static class SearchKey {


        /**
         * mRawKey keeps the text as typed, mKey is that text with separators stripped, and mNumber
         * is mKey without the leading '+', and also without the country code when mHasCCC is true.
         */
        private static final char INTERNATIONAL_CALL_PREFIXES = '+';
        private String mRawKey;
        private String mKey;
        private String mNumber;
        private boolean mIsInvalid;
        private boolean mHasCCC;

        public SearchKey(String key) {
            mRawKey = key;
            // For example, "+46 70-123" becomes "+4670123"; if stripping leaves nothing, the key
            // is invalid, parse is skipped and mNumber stays null.
            mKey = PhoneNumberUtils.stripSeparators(key);
            mIsInvalid = TextUtils.isEmpty(mKey);

            if (!mIsInvalid) {
                parse();
            }
        }

        public boolean isInvalid() {
            return mIsInvalid;
        }

        public boolean hasCountryCode() {
            return mHasCCC;
        }

        public String getRawKey() {
            return mRawKey;
        }

        public String getKey() {
            return mKey;
        }

        public String getNumber() {
            return mNumber;
        }

        /**
         * Builds a SQL condition that matches the number column. It returns "0", which matches no
         * row, for an invalid key or an empty column name. With reverse set, the key is reversed
         * to match a column that stores reversed numbers. Suppose the key is "+4670123" and the
         * code found is "46". The plain form is (col LIKE '%+4670123%' OR col LIKE '70123%'). The
         * reversed form is (col LIKE '%3210764+%' OR col LIKE '%32107'): the prefix match on the
         * national part becomes a suffix match.
         */
        public String getSearchNumberSQLStatement(String numColumn, boolean reverse) {
            String statement = "0";
            if (!mIsInvalid && !TextUtils.isEmpty(numColumn)) {

                StringBuilder result = new StringBuilder();
                result.append("(");
                //full number
                String value = reverse ? new StringBuilder(mKey).reverse().toString() : mKey;
                result.append(numColumn).append(" LIKE '%")
                      .append(value).append("%'");

                if (mHasCCC) {
                    result.append(" OR ");
                    String front = mNumber;
                    //numebr part no country code
                    if (reverse) {
                        front = new StringBuilder(front).reverse().toString();
                        result.append(numColumn).append(" LIKE '%").append(front).append("'");
                    } else {
                        result.append(numColumn).append(" LIKE '").append(front)
                                .append("%'");
                    }

                }

                result.append(")");
                statement = result.toString();

            }

            return statement;
        }

        @Override
        public String toString() {
            return mKey;
        }

        /**
         * Requires the text after '+' to be longer than the country code, so the national part is
         * never empty; "+46" with code "46" keeps mNumber "46" and mHasCCC false, and a lone "+"
         * leaves mNumber "+".
         */
        private void parse() {
            // a lone '+' is treated as a normal key
            if (mKey.length() > 1 && mKey.charAt(0) == INTERNATIONAL_CALL_PREFIXES) {

                String tmpNumber = mKey.substring(1);

                String countryCode = CountryCodesUtil
                        .getCountryCodes(tmpNumber);
                if (!TextUtils.isEmpty(countryCode)
                        && tmpNumber.length() > countryCode.length()) {
                    //'+' and valid country code
                    //saerch should match full number or without country code
                    mHasCCC = true;
                    mNumber = tmpNumber.substring(countryCode.length());

                } else {
                    mNumber = tmpNumber;
                }

            } else {
                mNumber = mKey;
            }
        }

    }

};
