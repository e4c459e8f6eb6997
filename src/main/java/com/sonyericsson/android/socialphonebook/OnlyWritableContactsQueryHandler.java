/*
 * Filters a contact list down to contacts with at least one raw contact in a writable account,
 * using two queries in sequence. startSubQuery first queries raw contacts under token 103;
 * onPostQuery gathers their contact ids into a set and returns no cursor, then onQueryComplete
 * closes the cursor, sets mSubqueryIsThrowed and calls the activity's startQuery. A result under
 * token 42 is then copied row by row, keeping only ids in the set, indexed, and the flag is reset
 * so the next startSubQuery runs the first step again. Results under other tokens go to the
 * superclass.
 */
package com.sonyericsson.android.socialphonebook;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import com.sonyericsson.android.socialphonebook.model.AccountTypeManager;
import com.sonyericsson.android.socialphonebook.model.AccountWithDataSet;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncQueryHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Async query handler that shows only contacts attached to writable accounts.
 */
public class OnlyWritableContactsQueryHandler extends ContactPickActivity.PickQueryHandler {

    private static final String TAG = "OnlyWritableContactsQueryHandler";

    private AccountTypeManager mAccountTypes = null;

    /**
     * Only the CONTACT_ID column is read back, by prepareWritableContactIds.
     */
    static final String[] RAW_CONTACTS_PROJECTION = new String[] { ContactsContract.RawContacts._ID,
        ContactsContract.RawContacts.CONTACT_ID,
        ContactsContract.RawContacts.ACCOUNT_TYPE,
        ContactsContract.RawContacts.ACCOUNT_NAME
    };

    /**
     * True from the end of the raw-contacts query until the token-42 result is filtered; while
     * true, startSubQuery does not start another raw-contacts query.
     */
    private boolean mSubqueryIsThrowed = false;

    /**
     * Contact ids from the last raw-contacts result; kept between runs and replaced on each
     * non-null result.
     */
    private HashSet<Long> mWritableContactIds = new HashSet<Long>();

    public OnlyWritableContactsQueryHandler(ContactPickActivity aActivity) {
        super(aActivity);
        mAccountTypes = AccountTypeManager.getInstance(aActivity);
    }

    @Override
    protected final WeakAsyncQueryHandler.QueryResult onPostQuery(AbstractContactsListActivity aActivity,
        int aToken, Object aCookie, final Cursor aCursor) {

        WeakAsyncQueryHandler.QueryResult result = null;
        if (!mSubqueryIsThrowed && aToken == 103) {

            SpbLog.d(TAG, "onPostQuery(1st-raw contact query):Prepare list of writableContactId");
            prepareWritableContactIds(aCursor);

            // A null cursor in the result, since the raw-contacts cursor is consumed and closed by
            // prepareWritableContactIds.
            result = new WeakAsyncQueryHandler.QueryResult(aCookie, null);

        } else if (aToken == 42) {

            SpbLog.d(TAG, "onPostQuery(2nd-contact query):Apply the Writable-Only filter");

            Cursor cursor = buildCursor(aCursor);
            cursor = getIndexedCursor(aActivity, cursor);

            // Resetting here lets the next startSubQuery begin a fresh raw-contacts query, so the
            // writable set is rebuilt on each refresh.
            mSubqueryIsThrowed = false;

            result = new WeakAsyncQueryHandler.QueryResult(aCookie, cursor);

        } else {
            result = super.onPostQuery(aActivity, aToken, aCookie, aCursor);
        }
        return result;
    }

    @Override
    protected final void onQueryComplete(AbstractContactsListActivity aActivity,
            int aToken, Object aCookie, Cursor aCursor) {
        // Token 103 is handled here, not passed to the superclass, because it carries no list data
        // for the activity.
        if (aToken != 103) {
            SpbLog.d(TAG, "onQueryComplete-call super method.");
            super.onQueryComplete(aActivity, aToken, aCookie, aCursor);
        } else {
            if (aCursor != null) {
                aCursor.close();
            }

            if (!(aActivity instanceof ContactPickActivity)) {
                    throw new IllegalArgumentException(
                            "aActivity is not instance of ContactPickActivity.");
            }
            ContactPickActivity activity
                = (ContactPickActivity)aActivity;

            // The flag ensures the follow-up query is started once per raw-contacts result.
            if (!mSubqueryIsThrowed) {
                SpbLog.d(TAG, "onQueryComplete(1st-raw contact query):start the 2nd query.");
                mSubqueryIsThrowed = true;
                activity.startQuery();
            }
        }
    }

    @Override
    protected final boolean startSubQuery() {
        boolean started = false;
        if (!mSubqueryIsThrowed) {
            startQueryRawContacts();
            started = true;
        }
        return started;
    }

    private final void startQueryRawContacts() {
        // Drops any raw-contacts query still pending so only the newest one completes.
        cancelOperation(103);

        String select = null;
        List<AccountWithDataSet> writableAccounts =
            mAccountTypes.getAccounts(true /* get writable only accounts. */);

        // With no writable accounts the selection stays null, so every raw contact is returned and
        // no contact is filtered out.
        if ((writableAccounts != null) && (0 < writableAccounts.size())) {
            StringBuilder where = new StringBuilder();
            where.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
            where.append(" IN (");
            Iterator<AccountWithDataSet> it = writableAccounts.iterator();
            while (it.hasNext()) {
                AccountWithDataSet account = it.next();
                // escaped and quoted for the SQL selection
                where.append(DatabaseUtils.sqlEscapeString(String.valueOf(account.type)));
                where.append(",");
            }
            where.setLength(where.length() - 1); // remove the last char ",".
            where.append(") OR ");
            where.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
            where.append(" IS NULL ");

            appendGalSelection(where);

            SpbLog.d(TAG, "exclusion read only: " + where.toString());
            select = where.toString();
        }

        // Sorting by contact_id groups rows of the same contact together, which
        // prepareWritableContactIds relies on to skip repeats.
        startQuery(103, null, ContactsContract.RawContacts.CONTENT_URI,
                RAW_CONTACTS_PROJECTION, select, null, "contact_id ASC");
    }

    private void prepareWritableContactIds(Cursor aCursor) {
        if (aCursor == null) {
            SpbLog.d(TAG, "prepareWritableContactIds - Base Query Result is null.do nothing.");
        } else {
            mWritableContactIds.clear();

            int idColumnIndx = aCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
            long previousContactId = -1;
            try {
                while (aCursor.moveToNext()) {

                    long contactId = aCursor.getLong(idColumnIndx);
                    // With the rows sorted, repeats are consecutive; for example, contact ids 3,
                    // 3, 7 add 3 once and then 7, giving the set {3, 7}.
                    if (contactId != previousContactId) {
                        mWritableContactIds.add(contactId);
                        previousContactId = contactId;
                    }
                }
            } finally {
                // The cursor is closed here even if reading fails, since the caller returns a
                // result with no cursor.
                aCursor.close();
            }
        }
    }

    private Cursor buildCursor(Cursor aCursor) {
        SpbLog.begin(TAG);

        Cursor result = aCursor;
        // With a null cursor, the contacts cursor is returned unfiltered.
        if (aCursor != null) {
            try {
                // The copy uses the activity's summary projection, so rows keep the column order
                // the list binds by. For example, contacts 3, 5, 7 with the set {3, 7} yield two
                // rows; an empty set yields an empty cursor.
                MatrixCursor mc = new MatrixCursor(ContactPickActivity.CONTACTS_SUMMARY_PROJECTION);
                result = mc;
                while (aCursor.moveToNext()) {
                    long id = aCursor.getLong(0);
                    if (mWritableContactIds.contains(id)) {
                        // Column 4 is not copied and stays null.
                        Object[] values = new Object[ContactPickActivity.CONTACTS_SUMMARY_PROJECTION.length];
                        values[0] = aCursor.getLong(0);
                        values[1] = aCursor.getString(1);
                        values[2] = aCursor.getInt(2);
                        values[3] = aCursor.getInt(3);
                        values[5] = aCursor.getLong(5);
                        values[6] = aCursor.getString(6);
                        values[7] = aCursor.getInt(7);
                        values[8] = aCursor.getString(8);
                        values[9] = aCursor.getString(9);
                        values[10] = aCursor.getString(10);
                        mc.addRow(values);
                    }
                }
            } finally {
                // The source cursor is always closed; only the copied MatrixCursor is passed on.
                aCursor.close();
            }
        }
        return result;
    }

    private void appendGalSelection(StringBuilder aWhere) {
        // Adds the condition that the raw contact's DELETED column is not 2.
        aWhere.append(" AND (");
        aWhere.append(ContactsContract.RawContacts.DELETED);
        aWhere.append(" <> 2)");
    }
}
