/*
 * Bound service that keeps two cache slots, smart search results and tiny contacts, each an object
 * plus a dirty flag written under mLock. Content observers on the digitized-data and contacts URIs
 * mark the matching slot dirty and ask ContactSearch for a table update. handleLanguageChange
 * clears both slots when the locale string changes.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;

import com.sonyericsson.android.socialphonebook.Configuration;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
* A service to listen to digitized data changed.
* It notify contact search update digitized data table and
* used to cache smartsearch result cursor.
*/
public class SmartSearchCachingService extends Service {
    private static final String TAG = "SmartSearchCachingService";
    /**
     * Slot indices for mCursor and mDirty; any other index throws ArrayIndexOutOfBoundsException
     * in the accessors below.
     */
    private static final int CACHE_TABLE_COUNT = 2;
    public static final int CACHE_TABLE_INDEX_SMART = 0;
    public static final int CACHE_TABLE_INDEX_TINY_CONTACTS = 1;

    private DigitizedDataObserver mDataObserver;
    private ContactsObserver mContactsObserver;
    private IBinder mBinder = new LocalBinder();
    private ContentResolver mResolver;
    private Handler mHandler;
    public ContactSearch mContactSearch;

    private Object[] mCursor = new Object[CACHE_TABLE_COUNT];
    private boolean[] mDirty = new boolean[CACHE_TABLE_COUNT];
    private final Object mLock = new Object();
    public boolean mDisplayOnlyOnlineContacts = false;

    private String mLocaleString;
    private String mLastLocaleString;

    /**
    * Get the cache object.
    */
    public Object getCache(int i) {
        return mCursor[i];
    }

    /**
    * Return true if cache not empty and dirty flag is false.
    */
    public boolean isCacheValid(int i) {
        // False for an empty slot, for a dirty slot, and after updateCache with null.
        return mCursor[i] != null && !mDirty[i];
    }

    /**
     * lock and clear cache.
     * This method is thread safe.
     */
    public void clearCache(int i) {
        synchronized (mLock) {
            mCursor[i] = null;
            mDirty[i] = true;
        }
    }
    /**
     * lock and update cache cursor.
     * This method is thread safe.
     * @param cursor to update cache.
     */
    public void updateCache(Object cursor, int i) {
        synchronized (mLock) {
            mCursor[i] = cursor;
            mDirty[i] = false;
        }
    }

    /**
     * default constructor.
     */
    public SmartSearchCachingService() {
        // Both slots start dirty, so isCacheValid is false until the first updateCache.
        mDirty[CACHE_TABLE_INDEX_TINY_CONTACTS] = true;
        mDirty[CACHE_TABLE_INDEX_SMART] = true;
    }

    /**
     * Extends Binder to return service.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the instance through the
         * binder.
         */
        SmartSearchCachingService getService() {
            return SmartSearchCachingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SpbLog.i(TAG, "onCreate begin");
        mResolver = getContentResolver();
        mDataObserver = new DigitizedDataObserver();
        // With notifyForDescendants false, only changes reported on this exact URI or its
        // ancestors reach the observer.
        mResolver.registerContentObserver(SmartSearchColumns.DigitizedData.CONTENT_URI, false,
                mDataObserver);
        mContactsObserver = new ContactsObserver();
        mResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, false,
                mContactsObserver);
        initHandler();

        // The observers were built on the main thread earlier in this method and dispatch there,
        // so their callbacks, which use mContactSearch, cannot run before this assignment.
        mContactSearch = new ContactSearch(mResolver, this);
        SpbLog.i(TAG, "onCreate end");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SpbLog.i(TAG, "onDestroy");
        // Unregistering first stops new change notifications once teardown starts.
        mResolver.unregisterContentObserver(mDataObserver);
        mResolver.unregisterContentObserver(mContactsObserver);
        if (mHandler != null) {
            // Quitting the looper ends the background thread, and the field is nulled so a later
            // initHandler would start a new thread.
            mHandler.getLooper().quit();
            mHandler = null;
        }

        if (mContactSearch != null) {

            mContactSearch.destroy();
        }
    }

    /**
     * Starts the background thread only once. getLooper waits for the thread's looper and returns
     * null if the thread has died, in which case this returns false and mHandler stays null.
     */
    private boolean initHandler() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread(TAG,
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            Looper looper = thread.getLooper();
            if (looper == null) {
                SpbLog.d(TAG, "thread.getLooper() returned null");
                return false;
            }
            mHandler = new Handler(looper);
        }
        return true;
    }

    private void saveLocaleString(String locale) {
        // Keeps the previous locale so DigitizedDataObserver can compare the old locale with the
        // new one.
        mLastLocaleString = mLocaleString;
        mLocaleString = locale;
    }

    /**
     * This method handles Locale Change.
     * @return true if locale changed
     */
    public boolean handleLanguageChange() {
        // The first call only records the locale and returns true without clearing, since both
        // slots start dirty. Later calls clear both slots only when the string differs. Example:
        // after A, calling with B clears both slots, leaves last A and current B, and returns
        // true; calling again with B returns false.
        boolean localeChanged = false;
        String tmpLocaleStr = LocaleUtil.getLocaleString();
        if (mLocaleString == null) {
            saveLocaleString(tmpLocaleStr);
            localeChanged = true;
        } else if (!mLocaleString.equals(tmpLocaleStr)) {
            SpbLog.d(TAG, "locale changed, mark cache dirty");
            clearCache(SmartSearchCachingService.CACHE_TABLE_INDEX_SMART);
            clearCache(SmartSearchCachingService.CACHE_TABLE_INDEX_TINY_CONTACTS);
            saveLocaleString(tmpLocaleStr);
            localeChanged = true;
        }
        return localeChanged;
    }

    /**
     * ContantObserver to listen to digitized data changed.
     */
    private class DigitizedDataObserver extends ContentObserver {
        public DigitizedDataObserver() {
            // new Handler() binds to the looper of the constructing thread, which is the main
            // thread when built from onCreate, so onChange runs there.
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfUpdate) {
            SpbLog.d(TAG, "smartsearch db changed (null handler)");
            synchronized (mLock) {
                // Only the smart slot is marked dirty. Its object is kept, so getCache still
                // returns it while isCacheValid is false.
                mDirty[CACHE_TABLE_INDEX_SMART] = true;
            }
            mContactSearch.sendUpdateSmartSearchTableMessage(3000L);
            // The tiny-contacts slot is invalidated here only when LocaleUtil reports a Japanese
            // locale change between the last and current locale and Configuration has smart search
            // enabled.
            if (LocaleUtil.isJapaneseLocaleChanged(mLastLocaleString, mLocaleString)
                    && Configuration.getInstance(SmartSearchCachingService.this)
                    .getEnableSmartSearch(true)) {
                SpbLog.d(TAG, "In Japanese, smartsearch table changed, update contact table");
                synchronized (mLock) {
                    mDirty[CACHE_TABLE_INDEX_TINY_CONTACTS] = true;
                }
                mContactSearch.sendUpdateContactsTableMessage(3000L);
            }
        }
    }

    /**
     * ContantObserver to listen to contacts table changed.
     */
    private class ContactsObserver extends ContentObserver {
        public ContactsObserver() {
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfUpdate) {
            SpbLog.d(TAG, "contacts db changed (null handler)");
            synchronized (mLock) {
                // Any contacts data change invalidates only the tiny-contacts slot; the smart slot
                // is left to DigitizedDataObserver.
                mDirty[CACHE_TABLE_INDEX_TINY_CONTACTS] = true;
            }
            mContactSearch.sendUpdateContactsTableMessage(3000L);
            mContactSearch.startConvertService();
        }
    }
}
