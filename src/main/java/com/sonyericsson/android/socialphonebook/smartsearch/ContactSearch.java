/*
 * Searches contacts for a dialed key on two background threads. The update thread loads the smart
 * search table and the phone rows of the contacts table into in-memory arrays, reusing the caching
 * service's copy on the first load. The search thread matches a key against those arrays and the
 * recent unsaved call log, then hands one cursor to the engine's listener. Loaders swap the tables
 * and searches read them, both under mUpdateLock. Both tables must be ordered by ascending contact
 * id, because name matches are joined to contact rows by a merge. After a reload the engine is
 * asked to repeat the last search.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.SparseArray;

import com.sonyericsson.android.socialphonebook.cursor.SubCursor;
import com.sonyericsson.android.socialphonebook.cursor.UnsavedCallLogCursor;
import com.sonyericsson.android.socialphonebook.smartsearch.SmartSearchEngine.SearchKey;
import com.sonyericsson.android.socialphonebook.util.CallLogContentHelper;
import com.sonyericsson.android.socialphonebook.util.SharedPrefsUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

/**
 * The class used to apply search algorithm.
 */
public class ContactSearch {
    private static final String TAG = "ContactSearch";

    /**
     * Row cap for the contacts table query, passed as a LIMIT. A loaded table of exactly this size
     * may be cut short, which makes searchNameNumber fall back to the database.
     */
    private static final int CONTACTS_CACHE_LIMIT = 10020;

    /**
     * On a capped contacts table, fewer cached matches than this make searchNameNumber query the
     * database instead.
     */
    private static final int MIN_RESULT_COUNT = 200;

    /**
     * Message codes: 1 and 2 go to the update handler, 3 to the search handler.
     */
    private static final int UPDATE_SMART_SEARCH_TABLE = 1;
    private static final int UPDATE_CONTACTS_TABLE = 2;
    private static final int SEARCH_MSG = 3;
    /**
     * Limit on bubble sort passes in sortIndices; past it only the leading positions are in weight
     * order.
     */
    private static final int MAX_SORT_COUNT = 200;

    public static final int UPDATE_DELAY_MILLIS = 3 * 1000;
    /**
     * Delay for the initial table loads posted by the constructor, and for the contacts reload
     * that resume() posts after the online filter changes.
     */
    private static final int FIRST_LOAD_DELAY_MILLIS = 50;

    /**
     * Held by UpdateHandler around each load, so the two table loads never run at the same time.
     */
    private final Object mUpdateMessageLock = new Object();
    /**
     * Guards the swap of the in-memory tables and their cache updates against a search that is
     * reading them; also guards the cache check in getCachedCursor.
     */
    private final Object mUpdateLock = new Object();

    private SearchHandler mSearchHandler;

    private SmartMatch mSmartMatch;
    /**
     * Raw key of the latest search. The loaders resend it to the engine after a reload, so the
     * shown result reflects the new data.
     */
    private String mLastSearchDigits;

    /**
     * Phone rows of the contacts table, ordered by ascending contact id; null until the first load
     * succeeds.
     */
    private TinyContactsCursor mTinyContactsCursor;
    /**
     * Smart search table rows, ordered by ascending contact id; null until loaded.
     */
    private TinySmartSearchCursor mSmartSearchCursor;
    /**
     * Match state of each name-matched contact, keyed by contact id. Each search rebuilds it and
     * passes it to SearchResultCursor.
     */
    private SparseArray<MatchState> mMatchResult;
    /**
     * Ascending ids of the contacts whose smart search key matched, one entry per matching row, so
     * an id can repeat; null when nothing matched.
     */
    private int[] mMatchedContactIds;
    /**
     * Contacts table row indices of the last result: name matches ordered by weight, then
     * number-only matches.
     */
    private int[] mMatchedContactsTableIndices;

    private UpdateHandler mUpdateHandler;
    private ContentResolver mResolver;
    /**
     * Merged cursor of the database fallback, returned to the search as its result.
     */
    private Cursor mRawResultCursor;
    private SmartSearchCachingService mCachingService;
    private SmartSearchEngine mEngine;
    /**
     * True until the first successful load of each table. Only that load may reuse the caching
     * service's copy, and only later loads resend the last search.
     */
    private boolean mFirstLoadSmartSearchTable = true;
    private boolean mFirstLoadContactsTable = true;

    //Filter to display only online contacts
    private boolean mDisplayOnlyOnlineContacts = false;

    /**
     * Appended to the contacts selection when only online contacts are shown.
     */
    private static final String CLAUSE_ONLINE_CONTACTS = "NOT contact_presence=0";

    /**
     * Create a new ContactSearch object.
     *
     * @param cacheService The cache service.
     */
    public ContactSearch(ContentResolver resolver, SmartSearchCachingService cacheService) {
        mCachingService = cacheService;
        mResolver = resolver;
        mMatchResult = new SparseArray<MatchState>();
        mSmartMatch = new SmartMatch();

        // The handlers must exist before the loads are posted, because the send methods do nothing
        // while the update handler is null.
        initHandler();
        sendUpdateSmartSearchTableMessage(FIRST_LOAD_DELAY_MILLIS);
        sendUpdateContactsTableMessage(FIRST_LOAD_DELAY_MILLIS);

        startConvertService();
    }


    /**
    * {pref option in resume(), enable clean cache, update list}
    */
    public boolean updateVisibleContacts() {
        // Returns true when the online-only preference differs from the value last used here. It
        // also returns true when a valid cached contacts table was built with the other filter;
        // that cache is then cleared, so the next first load cannot reuse it. Example: the
        // preference is turned on while the cache holds all contacts, so both checks pass, the
        // cache is cleared and true is returned. Called from resume() and, on the update thread,
        // before each contacts load.
        boolean changed = false;

        boolean displayOnlyOnlineContacts =
                SharedPrefsUtil.getSPBSharedPreferences(mCachingService).getBoolean(
                        "online_contacts", false);
        SpbLog.d(TAG, "updateVisibleContacts() new pref=" + mDisplayOnlyOnlineContacts + " old="
                + displayOnlyOnlineContacts);
        /* Only if the preference has changed we update the list */
        if (mDisplayOnlyOnlineContacts != displayOnlyOnlineContacts) {
            mDisplayOnlyOnlineContacts = displayOnlyOnlineContacts;
            changed = true;
            SpbLog.d(TAG, "updateVisibleContacts() changed");
        }
        //if display preference has changed and cache is still valid, clear cache
        if (mCachingService != null
            && mCachingService.mDisplayOnlyOnlineContacts != displayOnlyOnlineContacts
            && mCachingService.isCacheValid(1)) {
            mCachingService.clearCache(1);
            changed = true;
            SpbLog.d(TAG, "updateVisibleContacts() cache changed");
        }

        return changed;
    }

    public void resume() {
        // A filter change reloads the contacts table after the short delay, and loadContactsTable
        // then applies the new clause.
        boolean changed = updateVisibleContacts();
        SpbLog.d(TAG, "resume() updateVisibleContacts changed=" + changed);
        if (changed) {
            sendUpdateContactsTableMessage(FIRST_LOAD_DELAY_MILLIS);
        }

        changed = mCachingService.handleLanguageChange();
        SpbLog.d(TAG, "onResume() lan changed=" + changed);
        if (changed) {
            startConvertService();
        }

        // The locale type is refreshed last. The next smart search load reads it through
        // getCJKTypeByLocale to pick which key types to load.
        LocaleUtil.initLocaleType();
    }

    /**
     * This method must be called after use.
     */
    public void destroy() {

        // Pending updates and searches are dropped and both loopers quit. A message already
        // running still finishes, so the fields it reads are left set. Once the handlers are set
        // to null, the send methods do nothing.
        if (mUpdateHandler != null) {
            mUpdateHandler.removeMessages(UPDATE_SMART_SEARCH_TABLE);
            mUpdateHandler.removeMessages(UPDATE_CONTACTS_TABLE);
            mUpdateHandler.getLooper().quit();
            mUpdateHandler = null;
        }

        if (mSearchHandler != null) {
            mSearchHandler.removeMessages(SEARCH_MSG);
            mSearchHandler.getLooper().quit();
            mSearchHandler = null;
        }
    }

    /**
     * The engine supplies test mode, the result listener and the resend of the last search. With
     * null these are all off, and search results are closed instead of delivered.
     */
    public void setEngine(SmartSearchEngine engine) {
        mEngine = engine;
        SpbLog.d(TAG, "setEngine " + ((engine == null) ? "null" : "engine"));
    }

    /**
     * Starts a service in another package by explicit action and package; the intent carries no
     * extras.
     */
    protected void startConvertService() {
        mCachingService.startService(new Intent("com.sonyericsson.android.smartsearch.NameConvertService.START")
                .setPackage("com.sonyericsson.android.smartsearch"));
    }

    /**
     * Logs only the last four digits of the millisecond clock (for example 1234567 gives 4567),
     * enough to compare steps of one search that lie within ten seconds.
     */
    private void logTime(String message) {
        long currentTime = System.currentTimeMillis();
        SpbLog.d(TAG, "\ttime:" + (currentTime % 10000) + " " + message);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // AUTO-TESTING
    ///////////////////////////////////////////////////////////////////////////////////
    /**
     * This the test method, just to detect running status
     *
     * @return true this is test running
     */
    private boolean isTestRunning() {
        return (mEngine != null && mEngine.isTestRunning());
    }

    /**
     * Returns the caching service's copy of a table, or null; type 0 is the smart search table and
     * 1 the contacts table. While the service is missing it checks five times, sleeping 200 ms
     * after each miss, so it gives up after about one second. A copy the service reports as
     * invalid is cleared and null is returned, which makes the caller query the provider.
     */
    private Object getCachedCursor(int innerType) {
        Object cursor = null;
        int countDown = 5;

        // Wait a while for the caching service, give up after a few tries
        while (true) {
            if (countDown-- <= 0) {
                return cursor;
            }
            if (mCachingService != null) {
                break;
            }

            try {
                Thread.sleep(200);
            } catch (Exception e) {
                SpbLog.d(TAG, "mCachingService null , wait");
            }
        }

        // Locked so that a cache update by a loader cannot interleave with the validity check and
        // clear.
        synchronized (mUpdateLock) {
            cursor = mCachingService.getCache(innerType);
            if (!mCachingService.isCacheValid(innerType)) {
                if (cursor == null) {
                    SpbLog.d(TAG, " cache null of " + innerType);
                } else {
                    SpbLog.d(TAG, " cache dirty");
                }
                mCachingService.clearCache(innerType);
                cursor = null;
            } else {
                SpbLog.d(TAG, " use cache");
            }
        }

        return cursor;
    }

    /**
     * Get China, Japan and Korea type.
     *
     * @return int The CHINA, JAPAN or KOREA type of the device.
     */
    private int getCJKTypeByLocale() {
        return LocaleUtil.getLocaleType();
    }

    /**
     * Builds, for test runs, one row per loaded contact id with the same key and type 1, in the
     * positions loadSmartSearchTable reads: contact id at 1, key at 4, type at 6. Returns null
     * until the contacts table is loaded, which makes loadSmartSearchTable stop early.
     */
    private Cursor getMockedSmartSearchTable() {
        MatrixCursor mc = null;
        if (mTinyContactsCursor != null && mTinyContactsCursor.getCount() > 0) {

            mc = new MatrixCursor(SmartSearchColumns.DigitizedData.getProjection());

            String numberPattern = "0.1.2.3.4.5.6.7.8.9";
            int numberType = 1;
            String name = "non displayname";
            String lan = "zh_rCN";

            // Contact ids come from the loaded contacts table, so the rows keep its ascending
            // order.
            for (long cid : mTinyContactsCursor.mContactId) {
                MatrixCursor.RowBuilder rb = mc.newRow();
                rb.add(Integer.valueOf(-1));
                rb.add(Long.valueOf(cid));
                rb.add(Long.valueOf(cid));
                rb.add(name);
                rb.add(numberPattern);
                rb.add(lan);
                rb.add(Integer.valueOf(numberType));
            }
        }

        return mc;
    }

    /**
     * Runs on the update thread. Builds the in-memory smart search table, from the cache on the
     * first load outside test mode and otherwise by query. It then publishes the table under
     * mUpdateLock and saves it back to the caching service.
     */
    private void loadSmartSearchTable() {
        SpbLog.d(TAG, "loadSmartSearchTable start");
        TinySmartSearchCursor tinyCursor = null;
        if (mFirstLoadSmartSearchTable && !isTestRunning()) {
            tinyCursor = (TinySmartSearchCursor) getCachedCursor(0);
        }

        if (tinyCursor == null) {
            Cursor cursor = null;
            String selection = "";
            if (!isTestRunning()) {
                int cjkType = getCJKTypeByLocale();
                // Keeps rows of type 1 and rows whose type shares a bit with the locale type, so
                // keys of other scripts are not loaded.
                selection = "(type = 1 or type & " + cjkType + " != 0)";

                // Ascending contact id order is required by the merge in
                // getNameMatchedContactTableIndices.
                cursor = mResolver.query(
                        SmartSearchColumns.DigitizedData.CONTENT_URI,
                        SmartSearchColumns.DigitizedData.getProjection(), selection, null,
                        "contact_id ASC ");

                SpbLog.d(TAG, " query from table, since no cache availble");
            } else {
                cursor = getMockedSmartSearchTable();
                SpbLog.d(TAG, " query a mocked raw smart search table, since no cache availble");
            }

            // On a failed query the current table stays and the first-load flag stays set, so the
            // next load tries the cache again.
            if (cursor == null) {
                return;
            }

            int size = cursor.getCount();
            tinyCursor = new TinySmartSearchCursor(size);
            int index = 0;

            // The arrays are sized from getCount(); the index check stops a cursor that yields
            // more rows than that from overrunning them.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                if (index >= size) {
                    SpbLog.e(TAG, "loadSmartSearchTable outbound " + index + "@" + size);
                    break;
                }
                // Columns 1, 4 and 6 hold the contact id, the key and the type.
                tinyCursor.mContactId[index] = cursor.getInt(1);
                tinyCursor.mKey[index] = cursor.getString(4);
                tinyCursor.mType[index] = cursor.getInt(6);
                index++;
            }
            SpbLog.d(TAG, "loadSmartSearchTable tinyCursor count"
                    + tinyCursor.getCount() + "," + cursor.getCount());
            cursor.close();
        }

        synchronized (mUpdateLock) {
            mSmartSearchCursor = tinyCursor;
            if (mCachingService != null) {
                mCachingService.updateCache(mSmartSearchCursor, 0);
                SpbLog.d(TAG, " saving cursor to cache");
            }
        }

        final SmartSearchEngine engine = mEngine;
        // Only reloads after the first resend the last search, so a pending result is redone with
        // the new table; the first load sends none.
        if (!mFirstLoadSmartSearchTable && !isTestRunning() && engine != null) {
            engine.sendSearchMessageWeak(mLastSearchDigits);
        }

        mFirstLoadSmartSearchTable = false;
        SpbLog.d(TAG, "loadSmartSearchTable cursor.count = "
                + Integer.toString(mSmartSearchCursor.getCount()));
    }

    /**
     * Runs on the update thread. Loads the phone rows of contacts in visible groups, optionally
     * only online ones, into a TinyContactsCursor, taking the cached copy on the first load
     * outside test mode. It then publishes the table and saves it together with the filter it was
     * built for.
     */
    private void loadContactsTable() {
        String onlineContacts = "";
        // Example: with the filter on, the selection ends in AND NOT contact_presence=0.
        if (mDisplayOnlyOnlineContacts) {
            onlineContacts = " AND " + CLAUSE_ONLINE_CONTACTS;
        }
        String selection = "mimetype='vnd.android.cursor.item/phone_v2' AND "
                + "in_visible_group=1 " + onlineContacts;
        SpbLog.d(TAG, "loadContactsTable.1 cursor start select=" + selection);

        TinyContactsCursor tinyCursor = null;
        if (mFirstLoadContactsTable && !isTestRunning()) {
            tinyCursor = (TinyContactsCursor) getCachedCursor(1);
        }

        if (tinyCursor == null) {
            boolean isJPLocale = LocaleUtil.isJapanLocale();
            String[] columns = SmartSearchContants.CONTACT_DATA_PROJECTION;
            if (isJPLocale) {
                SpbLog.d(TAG, "is Japan Locale");
                columns =  SmartSearchContants.CONTACT_DATA_JP_PROJECTION;
            } else {
                SpbLog.d(TAG, "not Japan Locale");
            }
            // The LIMIT is carried in the sort order string and caps rows at CONTACTS_CACHE_LIMIT.
            // Ascending contact id is needed by the name-match merge.
            Cursor cursor = mResolver.query(ContactsContract.Data.CONTENT_URI,
                    columns,
                    selection, null,
                    "contact_id ASC LIMIT " + CONTACTS_CACHE_LIMIT);

            SpbLog.d(TAG, " query from table, since no cache availble");
            if (cursor == null) {
                SpbLog.d(TAG, "loadContactsTable.2 cursor null");
                return;
            }

            SpbLog.d(TAG, "loadContactsTable.2 cursor ok");
            tinyCursor = new TinyContactsCursor(cursor);
            cursor.close();
        }

        synchronized (mUpdateLock) {
            mTinyContactsCursor = tinyCursor;
            if (mCachingService != null) {
                mCachingService.updateCache(tinyCursor, 1);
                // Records which filter built the cached copy; updateVisibleContacts compares it
                // with the preference to detect a stale cache.
                mCachingService.mDisplayOnlyOnlineContacts = mDisplayOnlyOnlineContacts;
                SpbLog.d(TAG, " saving cursor to cache");
            }
        }

        final SmartSearchEngine engine = mEngine;
        // As for the smart search table, only reloads after the first resend the last search.
        if (!mFirstLoadContactsTable && !isTestRunning() && engine != null) {
            engine.sendSearchMessageWeak(mLastSearchDigits);
        }

        mFirstLoadContactsTable = false;
        SpbLog.d(TAG, "loadContactsTable.3 cursor.count = "
                + Integer.toString(mTinyContactsCursor == null ? -1 : mTinyContactsCursor.getCount()));
    }

    public SparseArray<MatchState> getMatchedResult() {
        return mMatchResult;
    }

    /**
     * Matches the key against every smart search row. Each matching row stores its MatchState,
     * tagged with the row's type, in mMatchResult and adds its contact id to the list of matched
     * ids; the ids come out ascending because the table is ordered that way. A contact with
     * several matching rows appears once per row. SparseArray.append with a key not above the last
     * one acts as put, so the state of the contact's last matching row is kept.
     */
    private void getNameMatchedContactIds(String phoneNumber) {
        if (mSmartSearchCursor == null) {
            return;
        }

        if (isTestRunning()) {
            // In test mode every loaded contact counts as a name match, and mMatchResult is left
            // as it is.
            if (mTinyContactsCursor == null || mTinyContactsCursor.getCount() <= 0) {
                return;
            }
            mMatchedContactIds = new int[mTinyContactsCursor.mContactId.length];
            for (int i = 0; i < mMatchedContactIds.length; i++) {
                mMatchedContactIds[i] = (int) mTinyContactsCursor.mContactId[i];
            }

            return;
        }

        mMatchResult.clear();
        int cursorSize = mSmartSearchCursor.getCount();
        int[] filterContactsIds = new int[cursorSize];
        int filterContactsIdsSize = 0;
        MatchState state = null;
        int contactId = -1;
        String key = null;

        int size = mSmartSearchCursor.getCount();
        for (int i = 0; i < size; i++) {
            contactId = (int) mSmartSearchCursor.mContactId[i];
            key = mSmartSearchCursor.mKey[i];
            state = mSmartMatch.match(key, phoneNumber, mSmartSearchCursor.mType[i]);

            if (state != null) {
                state.setType(mSmartSearchCursor.mType[i]);
                mMatchResult.append(contactId, state);

                filterContactsIds[filterContactsIdsSize++] = contactId;
            }
        }

        // Discard the old matched result
        mMatchedContactIds = null;

        // Copy the matched contact ids
        if (filterContactsIdsSize > 0) {
            mMatchedContactIds = new int[filterContactsIdsSize];
            for (int i = 0; i < filterContactsIdsSize; mMatchedContactIds[i] = filterContactsIds[i++]);
            SpbLog.d(TAG, "Name matched contacts ids count=" + mMatchedContactIds.length);
        }
    }


    // Map the name matched contact ids to indices in the contacts table
    private int[] getNameMatchedContactTableIndices() {
        if (mMatchedContactIds == null || mMatchedContactIds.length <= 0) {
            return null;
        }

        int macthedIdsLen = mMatchedContactIds.length;
        int contactIdCursorLen = mTinyContactsCursor.getCount();
        long[] contactIdCursor = mTinyContactsCursor.mContactId;
        int[] filterContactsCursorIndices = new int[contactIdCursorLen];
        int filterContactsCursorIndicesLen = 0;
        int pCursorImage = 0;
        int pIdsImage = 0;

        // Two-pointer merge over two ascending id lists. Example: ids [3,3,7] against table ids
        // [1,3,3,5,7]. Table id 1 is skipped, both rows of contact 3 give indices 1 and 2, and the
        // repeated id 3 is passed over against 5. Then 5 is skipped and 7 gives index 4, so the
        // result is [1,2,4], itself ascending.
        while (pIdsImage < macthedIdsLen && pCursorImage < contactIdCursorLen) {
            if (mMatchedContactIds[pIdsImage] > (int) contactIdCursor[pCursorImage]) {
                // The cursor contact is not matched, step forward the cursor pointer only
                pCursorImage++;
            } else if (mMatchedContactIds[pIdsImage] < (int) contactIdCursor[pCursorImage]) {
                // The matched id has no further rows in the table, or it is a repeat that was
                // already used, so move to the next id.
                pIdsImage++;
            } else if (mMatchedContactIds[pIdsImage] == (int) contactIdCursor[pCursorImage]) {
                /* Found a matched contact index; only the cursor pointer moves on,
                   since a contact may have several rows in the contacts table
                */
                filterContactsCursorIndices[filterContactsCursorIndicesLen++] = pCursorImage;
                pCursorImage++;
            }
        }

        /*  filterContactsCursorIndices now holds the contacts table indices of the
            matched contacts; copy them to an array of proper length
        */
        int[] result = null;
        if (filterContactsCursorIndicesLen > 0) {
            result = new int[filterContactsCursorIndicesLen];
            for (int i = 0; i < filterContactsCursorIndicesLen; i++) {
                result[i] = filterContactsCursorIndices[i];
            }
        }

        return result;
    }

    /**
     * Returns the ascending contacts table indices whose number matches the key, an empty array
     * when none match, and null only for an empty table. When the key carries a country code, a
     * row that fails matchNumber still matches if its number starts with searchKey.getNumber().
     */
    private int[] getNumberMatchedContactTableIndices(SearchKey searchKey) {
        int cursorSize = mTinyContactsCursor.getCount();
        if (cursorSize <= 0) {
            return null;
        }

        int[] numberFilterIds = new int[cursorSize];
        int numberFilterIdsSize = 0;
        for (int i = 0; i < cursorSize; i++) {

            boolean isMatched = SmartMatch.matchNumber(mTinyContactsCursor.mNumber[i],
                    searchKey.getKey());
            if (!isMatched && searchKey.hasCountryCode()) {
                isMatched = mTinyContactsCursor.mNumber[i].startsWith(searchKey.getNumber());
            }

            if (isMatched) {
                numberFilterIds[numberFilterIdsSize++] = i;
            }
        }

        int[] results = new int[numberFilterIdsSize];
        for (int i = 0; i < numberFilterIdsSize; i++) {
            results[i] = numberFilterIds[i];
        }

        return results;
    }

    /* Name matches first (sorted by weight), then number matches not already found by name */
    private int[] getMatchedIndices(SearchKey input) {
        // Cleared first, so a search with no match leaves null, which searchNameNumber reads as no
        // result.
        mMatchedContactsTableIndices = null;

        // Must run first: it fills mMatchResult, which sortIndices reads, and the matched id list,
        // which the next call and the database fallback read.
        getNameMatchedContactIds(input.getKey());

        int[] nameMatchedIndecies = getNameMatchedContactTableIndices();
        int[] numberMatchedIndecies = getNumberMatchedContactTableIndices(input);

        int nmSize = nameMatchedIndecies == null ? 0 : nameMatchedIndecies.length;
        int ugmSize = numberMatchedIndecies == null ? 0 : numberMatchedIndecies.length;

        if (nmSize + ugmSize <= 0) {
            return null;
        }

        int[] prepared = new int[nmSize + ugmSize];
        int preparedSize = 0;

        // Remove the entries matched both by name and by number from the number matches
        if (nameMatchedIndecies != null && numberMatchedIndecies != null) {
            int nmPos = 0;
            int nmIndex = 0;
            int ugmPos = 0;
            int ugmIndex = 0;
            // Both lists are ascending, so one merge pass finds the shared indices. Example: name
            // [2,5,7] and number [1,5,9] turn the number list into [1,-1,9].
            while (nmPos < nmSize && ugmPos < ugmSize) {
                nmIndex = nameMatchedIndecies[nmPos];
                ugmIndex = numberMatchedIndecies[ugmPos];
                if (nmIndex < ugmIndex) {
                    nmPos++;
                } else if (nmIndex > ugmIndex) {
                    ugmPos++;
                } else if (nmIndex == ugmIndex) {
                    // Same index in both groups, mark it in the number matches
                    numberMatchedIndecies[ugmPos++] = -1;
                    nmPos++;
                }
            }
        }

        // Sorted only after the merge, because the merge needs ascending order.
        sortIndices(nameMatchedIndecies);

        // Continuing the example: if the weights order the names as 7, 2, 5, the result is
        // [7,2,5,1,9].
        for (int i = 0; i < nmSize + ugmSize; i++) {
            if (i < nmSize) {
                prepared[preparedSize++] = nameMatchedIndecies[i];
            } else {
                if (numberMatchedIndecies[i - nmSize] < 0) {
                    continue;
                }

                prepared[preparedSize++] = numberMatchedIndecies[i - nmSize];
            }
        }

        int[] results = null;
        if (preparedSize > 0) {
            mMatchedContactsTableIndices = new int[preparedSize];
            for (int i = 0; i < preparedSize; i++) {
                mMatchedContactsTableIndices[i] = prepared[i];
            }
            results = mMatchedContactsTableIndices;
        }

        return results;
    }



    /**
     * Reorders name-matched indices by descending weight, taken from
     * SmartMatch.getMatchResultWeight on each contact's state in mMatchResult. Contacts of equal
     * weight keep their order, since only a strictly smaller weight is swapped.
     */
    private void sortIndices(int[] nameMatchedIndices) {
        if (nameMatchedIndices == null || nameMatchedIndices.length <= 0) {
            return;
        }

        int size = nameMatchedIndices.length;

        int[] matchWeight = new int[size];
        for (int i = 0; i < size; i++) {
            int contactId = (int) mTinyContactsCursor.mContactId[nameMatchedIndices[i]];
            matchWeight[i] = SmartMatch.getMatchResultWeight(mMatchResult.get(contactId));
        }

        /* Bubble sort by descending weight, stopping once in order or after MAX_SORT_COUNT passes */
        int tempIndex;
        int tempMWeight;
        boolean isIgnitionMode = false;
        // Each pass moves the largest remaining weight to position i. The loop stops after a pass
        // without swaps, or after the pass with i = 201. A long list therefore has its first 202
        // positions in order and the rest only partly sorted.
        for (int i = 0; i < size; i++) {
            isIgnitionMode = true;
            for (int j = size - 1; j >= i + 1; j--) {
                if (matchWeight[j - 1] < matchWeight[j]) {
                    tempMWeight = matchWeight[j - 1];
                    matchWeight[j - 1] = matchWeight[j];
                    matchWeight[j] = tempMWeight;

                    tempIndex = nameMatchedIndices[j - 1];
                    nameMatchedIndices[j - 1] = nameMatchedIndices[j];
                    nameMatchedIndices[j] = tempIndex;

                    isIgnitionMode = false;
                }
            }
            if (i > MAX_SORT_COUNT || isIgnitionMode) {
                SpbLog.d(TAG, "sortIndices in order when @ " + i);
                break;
            }
        }

        return;
    }


    /**
     * Runs under mUpdateLock from search(). Returns a SubCursor over the matched rows of the
     * in-memory contacts table. It returns null when the key is invalid, the table is not loaded
     * or nothing matched.
     */
    public Cursor searchNameNumber(SearchKey searchKey) {
        // Saved before the validity check, so even an invalid key is what the loaders resend after
        // a reload.
        mLastSearchDigits = searchKey.getRawKey();

        Cursor result = null;

        if (searchKey.isInvalid()) {
            return result;
        }

        Cursor subCursor = null;
        if (mTinyContactsCursor != null) {
            getMatchedIndices(searchKey);
            if (mMatchedContactsTableIndices != null && mMatchedContactsTableIndices.length > 0) {
                subCursor = new SubCursor(mTinyContactsCursor, mMatchedContactsTableIndices);
            }

            // A table at the row cap may be cut short, so few or no matches there are not trusted.
            // Example: with 10020 rows loaded and 150 matches, the SubCursor is closed and the
            // database is queried; with 250 matches the SubCursor is kept.
            if (mTinyContactsCursor.getCount() >= CONTACTS_CACHE_LIMIT
                    && (subCursor == null || subCursor.getCount() < MIN_RESULT_COUNT)) {
                SpbLog.d(TAG, "********cache search incomplete, search contacts table for all results********");
                if (subCursor != null) {
                    subCursor.close();
                }
                subCursor = getMatchedFromDatabase(searchKey.getKey());
            }
        }

        result = subCursor;


        int count = (result == null ? 0 : result.getCount());
        SpbLog.d(TAG, "\tsearchNameNumber[" + searchKey.getKey() + "] matched count=" + count);

        return result;
    }



    /**
     * Moves to midnight of the current day, then back four weeks in the default time zone. For
     * example, any time on a day gives 00:00:00 of the day 28 days earlier. Only calls after it
     * are searched.
     */
    private Date getCutoffDate() {
        Calendar cutoff = Calendar.getInstance();
        cutoff.set(Calendar.HOUR_OF_DAY, 0);
        cutoff.set(Calendar.MINUTE, 0);
        cutoff.set(Calendar.SECOND, 0);
        cutoff.add(Calendar.WEEK_OF_YEAR, -4);
        return cutoff.getTime();
    }

    /**
     * Call log column names used to build the query below.
     */
    private static final String DATE = CallLog.Calls.DATE;
    private static final String NAME = CallLog.Calls.CACHED_NAME;
    private static final String NUMBER = CallLog.Calls.NUMBER;
    private static final String CALLS = "calls";

    /**
     * Finds, for each phone number matching the key, its newest call since the cutoff that has no
     * cached name. The built clause reads date IN (SELECT MAX(date) FROM calls WHERE (date >
     * cutoff AND (name IS NULL OR name='') AND number match) GROUP BY number), so one row per
     * number survives, newest first. The provider cursor is wrapped as returned, together with the
     * key.
     */
    private Cursor searchUnsavedCalllog(SearchKey searchKey) {
        UnsavedCallLogCursor result = null;
        if (searchKey == null || searchKey.isInvalid()) {
            return result;
        }
        SpbLog.d(TAG, "searchUnsavedCalllog(" + searchKey + ")");

        StringBuilder where = new StringBuilder();

        // build the subquery
        // (date in (select max(date) from calls where...))
        String dateField = DATE;
        where.append(dateField).append(" IN (");
        where.append("SELECT MAX(").append(dateField).append(") FROM ").append(CALLS)
        .append(" WHERE (").append(dateField).append(" > ")
        .append(getCutoffDate().getTime())
        .append(" AND (").append(NAME).append(" IS NULL");
        where.append(" OR ").append(NAME).append("='')");

        String numberColumn = NUMBER;
        where.append(" AND ").append(searchKey.getSearchNumberSQLStatement(numberColumn, false))
        .append(")").append(" GROUP BY ").append(NUMBER).append(")");

        SpbLog.d(TAG, "call log where: " + where.toString());
        Cursor calllogcursor = mCachingService.getContentResolver().query(
                            CallLog.Calls.CONTENT_URI_WITH_VOICEMAIL,
                              SmartSearchContants.UNSAVED_CALL_LOG_PROJECTION,
                              where.toString(), null,
                              DATE + " DESC");

        result = new UnsavedCallLogCursor(calllogcursor, searchKey);

        return result;
    }


    /**
     * Execute match and result sort for takling with search key. if no available cursor for take action, one invoking for caching cursor.
     *
     * @param input The search key.
     */
    public void search(SearchKey input) {
        logTime("search start");

        // Test runs load both tables here on this thread, and the wait loop below then exits at
        // once.
        if (isTestRunning()) {
            loadContactsTable();
            loadSmartSearchTable();
        }

        // Wait for the contacts cursor; wait a limited time for the smart search cursor
        int nCountDown = 5;
        while (true) {
            if (mTinyContactsCursor != null) {
                if (mSmartSearchCursor != null) {
                    break;
                }
                // Counts 5 down to 1 with a 100 ms sleep after each, then breaks on 0: about 500
                // ms after the contacts table is ready. Without the smart search table, name
                // matching is skipped and only number matches are found. The wait for the contacts
                // table has no limit outside test mode.
                if (nCountDown-- <= 0) {
                    break;
                }
            }
            if (isTestRunning()) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                SpbLog.e(TAG, "wait cursor sleep error");
            }

            SpbLog.w(TAG, "contact||smart cursor not ready");
        } // while loop

        // Slot 0 holds the contact matches and slot 2 the unsaved call log matches; slot 1 is left
        // null here. The call log query runs outside the lock because it does not touch the shared
        // tables.
        Cursor[] cursors = new Cursor[3];
        cursors[2] = searchUnsavedCalllog(input);
        logTime("search log ok");

        // The lock keeps the loaders from swapping the tables while they are matched and while
        // SearchResultCursor is built from the match state.
        synchronized (mUpdateLock) {
            logTime("search name start");
            cursors[0] = searchNameNumber(input);
            logTime("search name ok");
            Cursor result = new SearchResultCursor(cursors,
                                input,
                                getMatchedResult()
                                );
            // An empty result is closed, and null is delivered in its place.
            if (result != null
                && result.getCount() <= 0) {
                result.close();
                result = null;
            }

            final SmartSearchEngine engine = mEngine;
            final CallLogContentHelper.OnQueryCompleteListener listener =
                    engine == null ? null : engine.mListener;
            // The listener takes the result; without a listener the result is closed here.
            if (listener != null) {
                listener.onQueryComplete(result);
            } else {
                SpbLog.e(TAG, "search mEngine.mListener null");
                if (result != null) {
                    result.close();
                }
            }

            logTime("result ok");
        }

    }

    /**
     * Fallback for a capped contacts table. It queries phone rows of visible contacts whose id is
     * among the name-matched ids, and separately rows whose data4 contains the key reversed, then
     * merges the two in that order. Example: key 123 with matched ids 4 and 9 gives contact_id IN
     * (4,9) and data4 LIKE %321%. The key is passed as a bound argument, while the ids are written
     * into the SQL text.
     */
    private Cursor getMatchedFromDatabase(String phoneNumber) {
        StringBuffer sb = new StringBuffer();

        if (mMatchedContactIds != null) {
            int idsLen = mMatchedContactIds.length;
            for (int i = 0; i < idsLen; i++) {
                sb.append((i == 0 ? "" : ",") + mMatchedContactIds[i]);
            }
        }

        String contactIds = sb.toString();
        String nmumberDigits = new StringBuilder(phoneNumber).reverse().toString();
        String selectName = "mimetype='vnd.android.cursor.item/phone_v2' AND "
                + "in_visible_group=1 AND contact_id IN (" + contactIds + ")";

        String selectNumber = "data4 LIKE ?";
        String[] selectNumberArgs = new String[] {"%" + nmumberDigits + "%"};

        SpbLog.d(TAG, "selectName=" + selectName);
        Cursor name = mResolver.query(ContactsContract.Data.CONTENT_URI, SmartSearchContants.CONTACT_DATA_PROJECTION,
                selectName, null, "contact_id ASC ");

        Cursor number = mResolver.query(ContactsContract.Data.CONTENT_URI,
                SmartSearchContants.CONTACT_DATA_PROJECTION, selectNumber, selectNumberArgs, null);

        Cursor[]  rawResultCursors = new Cursor[2];
        rawResultCursors[0] = name;
        rawResultCursors[1] = number;
        mRawResultCursor = new MergeCursor(rawResultCursors);

        SpbLog.d(TAG, "name.count=" + name.getCount() + " number.count="
                + number.getCount() + " total.count=" + mRawResultCursor.getCount());
        return mRawResultCursor;
    }

    /**
     * Send a search message
     *
     * @param delay The message will be delayed by this number of millis.
     */

    public void sendSearchMessage(SearchKey sk, long delay) {
        // Posts a search for sk after delay ms, first removing any still pending search, so quick
        // key presses leave only the last one to run. Does nothing after destroy().
        if (mSearchHandler != null) {
            Message msg = mSearchHandler.obtainMessage(SEARCH_MSG);
            msg.obj = sk;
            mSearchHandler.removeMessages(SEARCH_MSG);
            mSearchHandler.sendMessageDelayed(msg, delay);
        }
    }

    public void sendUpdateSmartSearchTableMessage(long delay) {
        // Posts a smart search table reload and drops a pending one, so several requests within
        // the delay cause a single load.
        if (mUpdateHandler != null) {
            Message msg = mUpdateHandler.obtainMessage(UPDATE_SMART_SEARCH_TABLE);
            mUpdateHandler.removeMessages(UPDATE_SMART_SEARCH_TABLE);
            mUpdateHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Send a update contact cache message
     *
     * @param delay The message will be delayed by this number of millis.
     */
    public void sendUpdateContactsTableMessage(long delay) {
        if (mUpdateHandler != null) {
            Message msg = mUpdateHandler.obtainMessage(UPDATE_CONTACTS_TABLE);
            // Removing the pending message first merges repeated requests into one load.
            mUpdateHandler.removeMessages(UPDATE_CONTACTS_TABLE);
            mUpdateHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Creates the update and search threads, each with its own looper at background priority, so a
     * table load and a search can run at the same time. HandlerThread.getLooper blocks until the
     * looper is ready and gives null only if the thread has died. Returns false if a looper could
     * not be obtained.
     */
    private boolean initHandler() {
        if (mUpdateHandler == null) {
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            Looper looper = thread.getLooper();
            if (looper != null) {
                mUpdateHandler = new UpdateHandler(looper, this);
            } else {
                SpbLog.e(TAG, "thread.getLooper() returned null");
                return false;
            }
        }

        if (mSearchHandler == null) {
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            Looper looper = thread.getLooper();
            if (looper != null) {
                mSearchHandler = new SearchHandler(looper, this);
            } else {
                SpbLog.e(TAG, "thread.getLooper() returned null");
                return false;
            }
        }
        return true;
    }

    // Common update task handler for smart search table and contact cache
    private static class UpdateHandler extends Handler {
        /**
         * Weak, so a queued message does not keep the ContactSearch alive; messages that arrive
         * after it is collected are dropped.
         */
        private WeakReference<ContactSearch> mWeakRef;

        /**
         * Create an instance of UpdateHandler.
         *
         * @param looper The looper of the running thread.
         * @param contactSearch The host reference.
         */
        public UpdateHandler(Looper looper, ContactSearch contactSearch) {
            super(looper);
            mWeakRef = new WeakReference<ContactSearch>(contactSearch);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactSearch contactSearch = mWeakRef.get();
            if (contactSearch == null) {
                return;
            }

            // The lock makes the two loads run one at a time.
            synchronized (contactSearch.mUpdateMessageLock) {
                int msgWhat = msg.what;
                switch(msgWhat) {
                    case UPDATE_SMART_SEARCH_TABLE:
                        SpbLog.d(TAG, "handleMessage UPDATE_SMART_SEARCH_TABLE start");
                        contactSearch.loadSmartSearchTable();
                        SpbLog.d(TAG, "handleMessage UPDATE_SMART_SEARCH_TABLE end");
                        break;
                    case UPDATE_CONTACTS_TABLE:
                        SpbLog.d(TAG, "handleMessage UPDATE_CONTACTS_TABLE start");
                        // The preference is read again before each contacts load, so the load uses
                        // the current online filter and a cache built with the other filter is
                        // cleared.
                        contactSearch.updateVisibleContacts();
                        contactSearch.loadContactsTable();
                        SpbLog.d(TAG, "handleMessage UPDATE_CONTACTS_TABLE end");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs each SEARCH_MSG on the search thread by passing its SearchKey to search(); it holds its
     * host weakly, like UpdateHandler.
     */
    private static class SearchHandler extends Handler {
        private WeakReference<ContactSearch> mWeakRef;

        /**
         * Create an instance of SearchHandler.
         *
         * @param looper The looper of the running thread.
         * @param contactSearch The host reference.
         */
        public SearchHandler(Looper looper, ContactSearch contactSearch) {
            super(looper);
            mWeakRef = new WeakReference<ContactSearch>(contactSearch);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactSearch contactSearch = mWeakRef.get();
            if (contactSearch == null) {
                return;
            }

            int msgWhat = msg.what;
            switch(msgWhat) {
                case SEARCH_MSG:
                    SpbLog.d(TAG, "handleMessage SEARCH_MSG start");
                    // msg.obj must be the SearchKey posted by sendSearchMessage.
                    contactSearch.search((SearchKey) msg.obj);
                    SpbLog.d(TAG, "handleMessage SEARCH_MSG end");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * In-memory copy of the smart search table, to avoid querying the database on every key press.
     * Holds contact id, key and type of each row.
     */
    private static class TinySmartSearchCursor {
        /**
         * Parallel arrays: row i is mContactId[i], mKey[i] and mType[i], and mCount is the number
         * of rows.
         */
        public int mCount;
        public long[] mContactId;
        public String[] mKey;
        public int[] mType;

        /**
         * Create an instance of TinySmartSearchCursor.
         *
         * @param size Capability of this tiny smart search cursor.
         */
        public TinySmartSearchCursor(int size) {
            mCount = size;
            // For a size of zero or less the arrays stay null and the count is 0, so every loop
            // over the table does nothing.
            if (mCount <= 0) {
                mCount = 0;
            } else {
                mKey = new String[size];
                mContactId = new long[size];
                mType = new int[size];
            }
        }

        public int getCount() {
            return mCount;
        }
    }
}
