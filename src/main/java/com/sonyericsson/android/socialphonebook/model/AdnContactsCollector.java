/*
 * Keeps a process-wide map from contact id to the source id of that contact's non-deleted SIM raw
 * contact, filled by an asynchronous query on raw contacts of the SIM account type.
 * refreshContacts registers a content observer on raw contacts the first time it runs, then starts
 * the query. Each observed change queries again unless the collector is paused; a change during a
 * pause is remembered and replayed by resume. When a query result differs from the current map,
 * the map is swapped whole and the onChange Runnable runs. destroy cancels the query, unregisters
 * the observer and drops the Runnable, after which refreshContacts does nothing.
 */
package com.sonyericsson.android.socialphonebook.model;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.HashMap;

/**
 * Collects the contacts that have a raw contact on the SIM card, with the SIM index of each
 * (the raw contact's source id), so that lists can tell SIM contacts apart and delete them from
 * the SIM. Collects again when the raw contacts change, and runs the given Runnable whenever the
 * collected contacts change.
 */
public class AdnContactsCollector {
    private static final String TAG = "AdnContactsCollector";

    private static final int QUERY_TOKEN = 1;

    private static final String[] PROJECTION = {
        RawContacts.CONTACT_ID, RawContacts.SOURCE_ID
    };

    /**
     * Reads only SIM raw contacts not marked deleted; the account type is passed as the selection
     * argument.
     */
    private static final String SELECTION = RawContacts.ACCOUNT_TYPE + "=? AND "
            + RawContacts.DELETED + "=0";

    /**
     * The SIM contacts: contact id to SIM index. Shared by all instances and replaced as a
     * whole on each collection.
     */
    private static volatile HashMap<Long, String> sSimContacts = new HashMap<Long, String>();

    private final QueryHandler mQueryHandler;
    private final ContentObserver mObserver;
    private final Context mContext;
    /**
     * Set to null by destroy, and refreshContacts checks this to see that the collector has been
     * destroyed.
     */
    private Runnable mOnChange;
    /**
     * Keeps the observer from being registered twice when refreshContacts is called again.
     */
    private boolean mObserving = false;
    private boolean mPaused = false;
    /**
     * Records that at least one change arrived during a pause, so resume runs a single query
     * however many changes there were.
     */
    private boolean mChangedWhilePaused = false;

    /**
     * Creates the collector; it collects once refreshContacts() is called.
     * @param context The context.
     * @param onChange Run on the calling thread's looper whenever the SIM contacts change.
     */
    public AdnContactsCollector(Context context, Runnable onChange) {
        mContext = context;
        mOnChange = onChange;
        mQueryHandler = new QueryHandler(context);
        // The Handler is bound to the looper of the constructing thread, so onChange, and the
        // queries it starts, run there.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (mPaused) {
                    mChangedWhilePaused = true;
                } else {
                    refreshContacts();
                }
            }
        };
    }

    /**
     * Collects the SIM contacts again, and from now on whenever the raw contacts change.
     */
    public void refreshContacts() {
        if (mOnChange == null) {
            return;
        }
        if (!mObserving) {
            mContext.getContentResolver().registerContentObserver(RawContacts.CONTENT_URI, true,
                    mObserver);
            mObserving = true;
        }
        // Cancelling first drops a query that has not started yet, so a burst of changes does not
        // queue one query per change.
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN, null, RawContacts.CONTENT_URI, PROJECTION,
                SELECTION, new String[] { AdnAccountType.ACCOUNT_TYPE }, null);
    }

    /**
     * Collects again if the raw contacts changed while paused.
     */
    public void resume() {
        mPaused = false;
        if (mChangedWhilePaused) {
            mChangedWhilePaused = false;
            refreshContacts();
        }
    }

    /**
     * Defers collecting on changes until resume().
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Stops collecting; the collector is not used again.
     */
    public void destroy() {
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        if (mObserving) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
        // Once the Runnable is dropped, a late query result still updates the shared map but calls
        // nothing back.
        mOnChange = null;
    }

    /**
     * Returns whether the contact has a raw contact on the SIM card.
     * @param contactId The contact id.
     */
    public static boolean isSimAccountContact(long contactId) {
        // Reads the map shared by all collectors, so the answer reflects the last collection by
        // any instance; the map is empty until one completes.
        return sSimContacts.containsKey(contactId);
    }

    /**
     * Returns the SIM index of the contact's SIM raw contact, or null if it has none.
     * @param contactId The contact id.
     */
    public static String getContactSourceId(long contactId) {
        return sSimContacts.get(contactId);
    }

    private void onSimContactsLoaded(Cursor cursor) {
        final HashMap<Long, String> simContacts = new HashMap<Long, String>();
        try {
            while (cursor.moveToNext()) {
                // A raw contact with a null contact id is skipped. A null source id is stored as
                // null, which isSimAccountContact still counts.
                if (!cursor.isNull(0)) {
                    // When several SIM raw contacts share one contact, the source id of the later
                    // row wins.
                    simContacts.put(cursor.getLong(0), cursor.getString(1));
                }
            }
        } finally {
            cursor.close();
        }
        // Comparing with the current map avoids a callback when a requery returns the same
        // contacts, for example after a change to a raw contact that is not on the SIM.
        if (!simContacts.equals(sSimContacts)) {
            SpbLog.d(TAG, simContacts.size() + " SIM contacts");
            // The map is replaced by a new one and never edited in place, so readers on other
            // threads, going through the volatile field, see either the old map or the new one in
            // full.
            sSimContacts = simContacts;
            if (mOnChange != null) {
                mOnChange.run();
            }
        }
    }

    private final class QueryHandler extends AsyncQueryHandler {
        QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor leaves the previous map in place.
            if (cursor != null) {
                onSimContactsLoaded(cursor);
            }
        }
    }
}
