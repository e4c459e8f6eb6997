/*
 * Lists visible contacts that have a name or a phone number as a checklist, and hands the checked
 * ones to the SIM export screen when the done button is pressed. Loading runs in two steps. First,
 * startQuery asks for raw contact entities, and the query handler reduces them to one preferred
 * phone entry per contact in mContactPhoneMap. Only then does it start the parent's contact query,
 * whose rows are filtered to the contacts in that map before the adapter gets them.
 * onDoneBtnClicked later reads the same map, with names added during filtering, to build a
 * numbered bundle of tag, type and number entries.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncQueryHandler;
import com.sonyericsson.android.socialphonebook.widget.ChecklistItem;
import com.sonyericsson.android.socialphonebook.widget.ContactsListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity of Export Contact to SIM list selection screen
 */
public class SimExportListActivity extends MultiChoiceContactsActivity {

    protected static final boolean DBG = false;
    protected static final String TAG = "SimExportListActivity";

    static final String[] CONTACTS_PROJECTION = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
    };

    /**
     * Columns read by name in buildPhoneNumberMap; the number and type columns only matter on
     * phone-mimetype rows.
     */
    static final String[] RAW_ENTITIES_PROJECTION = new String[] {
        RawContactsEntity._ID,
        RawContactsEntity.CONTACT_ID,
        RawContactsEntity.MIMETYPE,
        RawContactsEntity.IS_SUPER_PRIMARY,
        RawContactsEntity.IS_PRIMARY,
        Phone.NUMBER,
        Phone.TYPE,
    };

    /** select ID list */
    private ArrayList<Long> mMarkedIds = null;
    /**
     * Contact id to its chosen phone entry. buildPhoneNumberMap fills it, buildCursor adds names
     * to it, and getSelectCursor reads it when exporting.
     */
    private HashMap<Long, PhoneEntry> mContactPhoneMap = new HashMap<Long, PhoneEntry>();

    /**
     * Builds the where clause for the first of two queries; its result arrives in
     * SimExportQueryHandler.onPostQuery, which then starts the parent's contact query.
     */
    @Override
    protected void startQuery() {
        SpbLog.d(TAG, "startQuery");

        StringBuilder selection = new StringBuilder();
        {

            // Only visible contacts (contact_id IN (10000,20000, ...))

            Cursor c = null;

            String[] Projection = {
                RawContactsEntity._ID,
            };

            ContentResolver cr = getContentResolver();
            Uri.Builder contactsUri = Contacts.CONTENT_URI.buildUpon();
            contactsUri.appendQueryParameter("requesting_package", "");

            StringBuilder limitation = new StringBuilder();
            limitation.append(ContactsContract.Contacts.IN_VISIBLE_GROUP);
            limitation.append("=1");

            // Collects the ids of contacts in visible groups so the raw-entity query can be
            // limited to them.
            c = cr.query(contactsUri.build(), Projection, limitation.toString(), null, null);

            // Ids 7 and 9 give the prefix "contact_id IN (7,9) AND ". When no visible contact
            // comes back, the IN clause is left out entirely, so the later query is not limited to
            // visible contacts, and no empty "IN ()" is built.
            if ((c != null) && (c.getCount() > 0)) {
                // selection:
                // "contact_id IN (10000,20000, ...,..) AND "
                selection.append(RawContactsEntity.CONTACT_ID);
                selection.append(" IN (");
                int columnIndex = c.getColumnIndex(RawContactsEntity._ID);
                while (c.moveToNext()) {
                    selection.append(c.getString(columnIndex));
                    selection.append(",");
                }
                // remove comma in the end
                selection.setLength(selection.length() - 1);
                selection.append(")");
                selection.append(" AND ");
            }
            if (c != null) {
                c.close();
            }
        }

        // Keeps unrestricted, undeleted rows that are either a name row with a display name or a
        // phone row; a contact with neither never reaches the map.
        selection.append("is_restricted=0");
        selection.append(" AND ((");
        selection.append(RawContactsEntity.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'");
        selection.append(" AND " + StructuredName.DISPLAY_NAME + " NOT NULL)");
        selection.append(" OR " + RawContactsEntity.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "')");
        selection.append(" AND " + RawContactsEntity.DELETED + "=0");
        final String where = selection.toString();

        // Sorting by contact id keeps each contact's rows together, which buildPhoneNumberMap
        // relies on; data id descending decides which of equally ranked numbers wins.
        mQueryHandler.startQuery(SimExportQueryHandler.QUERY_TAG_RAW_CONTACTS, null,
                RawContactsEntity.CONTENT_URI, RAW_ENTITIES_PROJECTION, where, null,
                RawContactsEntity.CONTACT_ID + " ASC" + ", " + RawContactsEntity.DATA_ID + " DESC");
    }

    @Override
    protected QueryHandler createQueryHandler() {
        return new SimExportQueryHandler(this);
    }

    /**
     * Tells the two queries apart by token: the raw-entities result only fills the map, and the
     * other result becomes the list cursor.
     */
    private class SimExportQueryHandler extends QueryHandler {

        /**
         * Token of the raw-entities query; any other token is handled as the parent's contact
         * query.
         */
        private static final int QUERY_TAG_RAW_CONTACTS = 5120;

        public SimExportQueryHandler(AbstractContactsListActivity aActivity) {
            super(aActivity);
        }

        /**
         * Reduces the sorted raw-entity rows to one PhoneEntry per contact id and closes the
         * cursor when done. A contact with only a name row still gets an entry, with a null number
         * and type 0.
         */
        private void buildPhoneNumberMap(Cursor aCursor) {
            SpbLog.d(TAG, "buildPhoneNumberMap " + aCursor);
            if (aCursor != null) {
                long prevCid;
                long columnCid;
                String mimetype;
                int prm;
                int primary;
                int type;
                String number;
                mContactPhoneMap.clear();

                final int columnIdxCid = aCursor.getColumnIndex(Phone.CONTACT_ID);
                final int columnIdxMimeType = aCursor.getColumnIndex(RawContactsEntity.MIMETYPE);
                final int columnIdxSPrimary = aCursor.getColumnIndex(RawContactsEntity.IS_SUPER_PRIMARY);
                final int columnIdxPrimary = aCursor.getColumnIndex(RawContactsEntity.IS_PRIMARY);
                final int columnIdxType = aCursor.getColumnIndex(Phone.TYPE);
                final int columnIdxNumber = aCursor.getColumnIndex(Phone.NUMBER);

                primary = 0;
                type = 0;
                prevCid = -1;
                number = null;
                try {
                    SpbLog.d(TAG, " count " + aCursor.getCount());
                    while (aCursor.moveToNext()) {
                        columnCid = aCursor.getLong(columnIdxCid);
                        // A new contact id flushes the entry gathered for the previous one; on the
                        // very first row this also stores an empty entry under -1.
                        if (columnCid != prevCid) {
                            mContactPhoneMap.put(prevCid, new PhoneEntry(type, number));
                            number = null;
                            type = 0;
                            primary = 0;
                            prevCid = columnCid;
                        }

                        mimetype = aCursor.getString(columnIdxMimeType);
                        if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                            // super primary outweighs primary
                            prm = aCursor.getInt(columnIdxSPrimary) * 10
                                    + aCursor.getInt(columnIdxPrimary);
                            // prm ranks a super-primary number at 10 or 11, a primary one at 1 and
                            // any other at 0. Ties replace the held number and rows arrive in
                            // descending data id, so among equally ranked numbers the lowest data
                            // id is kept: two plain numbers with data ids 12 and 5 end with 5.
                            if (prm >= primary) {
                                primary = prm;
                                type = aCursor.getInt(columnIdxType);
                                number = aCursor.getString(columnIdxNumber);
                            }
                        }
                    }
                    // Flushes the last contact, for which the loop never sees a change of id.
                    mContactPhoneMap.put(prevCid, new PhoneEntry(type, number));
                } finally {
                    aCursor.close();
                }
            }
        }

        /**
         * Keeps only parent rows whose contact id is in the map, copying the first eleven columns
         * by position into a new cursor with CONTACTS_SUMMARY_PROJECTION. It also stores each kept
         * contact's display name in its PhoneEntry for getSelectCursor. Returns null when the map
         * is empty or no cursor is given.
         */
        private Cursor buildCursor(Cursor aCursor) {
            SpbLog.d(TAG, "buildCursor " + aCursor);
            if (mContactPhoneMap.size() > 0 && aCursor != null) {
                try {
                    // build cursor for adapter
                    MatrixCursor cursor = new MatrixCursor(CONTACTS_SUMMARY_PROJECTION);
                    long id = 0;
                    PhoneEntry pe;
                    while (aCursor.moveToNext()) {
                        id = aCursor.getLong(0);
                        pe = mContactPhoneMap.get(id);
                        if (pe != null) {
                            Object[] row = new Object[CONTACTS_SUMMARY_PROJECTION.length];
                            String name = aCursor.getString(1);
                            pe.setName(name);
                            row[0] = aCursor.getLong(0);
                            row[1] = name;
                            row[2] = aCursor.getInt(2);
                            row[3] = aCursor.getInt(3);
                            row[4] = aCursor.getInt(4);
                            row[5] = aCursor.getLong(5);
                            row[6] = aCursor.getString(6);
                            row[7] = aCursor.getInt(7);
                            row[8] = aCursor.getString(8);
                            row[9] = aCursor.getString(9);
                            row[10] = aCursor.getString(10);
                            cursor.addRow(row);
                        }
                    }
                    return cursor;
                } finally {
                    aCursor.close();
                }
            }
            return null;
        }

        @Override
        protected WeakAsyncQueryHandler.QueryResult onPostQuery(AbstractContactsListActivity aActivity,
                int aToken, Object aCookie, Cursor aCursor) {
            SpbLog.d(TAG, "onPostQuery " + aToken);
            WeakAsyncQueryHandler.QueryResult result;
            // The sub-query starts only after the map is complete, so buildCursor sees it filled;
            // no list cursor is produced for this token.
            if (aToken == QUERY_TAG_RAW_CONTACTS) {
                buildPhoneNumberMap(aCursor);
                startSubQuery();
                result = new WeakAsyncQueryHandler.QueryResult(aCookie, null);
            } else {
                Cursor cursor = getIndexedCursor(aActivity, buildCursor(aCursor));
                result = new WeakAsyncQueryHandler.QueryResult(aCookie, cursor);
            }
            return result;
        }

        @Override
        protected void onQueryComplete(AbstractContactsListActivity aActivity, int aToken,
                Object aCookie, Cursor aCursor) {
            SpbLog.begin(TAG);
            // Only the contact query's cursor reaches the adapter; a cursor delivered for the
            // raw-entities token is closed instead.
            if (aToken != QUERY_TAG_RAW_CONTACTS) {
                ((CursorAdapter)mAdapter).changeCursor(aCursor);
            } else {
                if (aCursor != null) {
                    aCursor.close();
                }
            }
            SpbLog.end(TAG);
        }
    }

    /**
     * Calls the parent's startQuery directly, because this class's own override would start the
     * raw-entities query again.
     */
    private void startSubQuery() {
        SpbLog.d(TAG, "startSubQuery");
        super.startQuery();
    }

    @Override
    protected ContactsListAdapter getAdapter() {
        return new SimExportListAdapter(this);
    }

    /**
     * These lifecycle overrides only add logging after the parent's handling.
     */
    @Override
    protected final void onResume() {
        super.onResume();
        SpbLog.d(TAG, "onResume start.");
    }

    @Override
    protected final void onStop() {
        super.onStop();
        SpbLog.d(TAG, "onStop start.");
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        SpbLog.d(TAG, "onDestroy start.");
    }

    /**
     * Builds the export bundle for the checked contacts.
     *
     * @return bundle of per-contact bundles keyed by their index
     */
    private Bundle getSelectCursor() {

        SpbLog.d(TAG, "getSelectCursor start.");

        String name;
        String type;
        String number;

        // build Bundle
        Bundle bundleArray = new Bundle();
        bundleArray.clear();

        PhoneEntry pe;
        // mMarkedIds must already be set, as onDoneBtnClicked does before calling this; a null
        // list fails here.
        int count = mMarkedIds.size();
        if (count != 0) {
            int bdlCnt = 0;
            // Keys run "0", "1", "2" with no gaps even when ids are skipped, because bdlCnt grows
            // only for added entries; SimExportThread reads entries by looping from "0" to size
            // minus one.
            for (long contactId : mMarkedIds) {
                pe = mContactPhoneMap.get(contactId);

                // An id checked in the list but absent from the map is logged and left out of the
                // export.
                if (pe == null) {
                    SpbLog.e(TAG, "missing cid:" + contactId);
                    continue;
                }

                name = pe.getName();
                if (name == null) {
                    name = ""; // NOTE: export to SIM even if its name is null.
                }

                Bundle bundle = new Bundle();
                bundle.clear();

                // Maps the phone type to a one-letter suffix; a contact without a number has type
                // 0, which falls to the default and gets "/O".
                switch (pe.getType()) {
                    case Phone.TYPE_HOME:
                        type = "/H";
                        break;
                    case Phone.TYPE_MOBILE:
                        type = "/M";
                        break;
                    case Phone.TYPE_WORK:
                        type = "/W";
                        break;
                    case Phone.TYPE_OTHER:
                    default:
                        type = "/O";
                        break;
                }
                // The keys tag, type and number match the names that SimExportThread reads from
                // each entry.
                bundle.putString("tag", name);
                bundle.putString("type", type);

                number = pe.getNumbder();
                // The number is null for a contact that had only a name row.
                bundle.putString("number", number);

                bundleArray.putBundle(Integer.toString(bdlCnt), bundle);
                bdlCnt++;
            }
        }
        return bundleArray;
    }

    @Override
    protected final String getDoneBtnLabel() {
        return getResources().getString(R.string.spb_strings_gen_export_txt);
    }

    /**
     * Stores the checked ids first, since getSelectCursor reads mMarkedIds. Then it launches
     * SimExportActivity with the numbered bundle and closes this screen.
     */
    @Override
    protected final void onDoneBtnClicked() {

        // Get select id cursor
        mMarkedIds = getCheckedIds();

        // Get select bundle array
        Bundle mBundleArray = new Bundle();
        mBundleArray.clear();
        mBundleArray = getSelectCursor();

        Intent nextIntent = new Intent(Intent.ACTION_VIEW);
        nextIntent.putExtras(mBundleArray);
        nextIntent.setType("vnd.android.cursor.item/sim-contact");

        nextIntent.setClassName("com.sonyericsson.android.socialphonebook",
                "com.sonyericsson.android.socialphonebook.SimExportActivity");

        // If the launch throws, the error is shown in a dialog; finish runs in either case.
        try {
            startActivity(nextIntent);
        } catch (Exception e) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage("Failed: " + e);
            bld.show();
        }

        finish();
    }

    /**
     * Checklist adapter that shows only the contact name of each filtered row.
     */
    private class SimExportListAdapter extends ChoiceContactListAdatpter {

        public SimExportListAdapter(Context aContext) {
            super(aContext);
        }

        /**
         * Builds a checklist row with the image hidden and stores its name view in a
         * ContactNameCache tag, so bindContactView need not look it up again.
         */
        @Override
        protected View newContactView(Context aContext, Cursor aCursor, ViewGroup aParent) {
            ChecklistItem itemView = ChecklistItem.create(mContext, mInflater,
                    R.layout.checklist_item, aParent);
            CheckedTextView check = (CheckedTextView)itemView.findViewById(R.id.checklist_check);
            itemView.setCheckable(check);

            itemView.findViewById(R.id.checklist_image).setVisibility(View.GONE);

            ContactNameCache cache = new ContactNameCache();
            cache.mNameView = (TextView)itemView.findViewById(R.id.checklist_text);
            itemView.setTag(cache);

            return itemView;
        }

        /**
         * Shows column 1, the display name, of the filtered cursor; an empty name shows
         * mUnknownNameText instead.
         */
        @Override
        protected final void bindContactView(View aView, Context aContext, Cursor aCursor) {
            final ContactNameCache cache = (ContactNameCache) aView.getTag();
            // A fresh buffer is made on every bind and kept in the cache.
            CharArrayBuffer buf = new CharArrayBuffer(128);
            aCursor.copyStringToBuffer(1, buf);

            int size = buf.sizeCopied;
            if (size != 0) {
                cache.mNameBuffer = buf;
                cache.mNameView.setText(cache.mNameBuffer.data, 0, size);
            } else {
                // use an more sensible word to replace
                // "No name"
                cache.mNameView.setText(mUnknownNameText);
            }
        }
    }

    /**
     * Chosen phone of one contact, plus the display name that buildCursor adds later.
     */
    private static class PhoneEntry {
        private int mType;
        private String mName;
        private String mNumbder;

        /**
         * The type is kept only with a non-null number, so a contact with no phone keeps type 0.
         */
        public PhoneEntry(int aType, String aNumbder) {
            mNumbder = aNumbder;
            if (mNumbder != null) {
                mType = aType;
            }
        }

        public void setName(String aName) {
            mName = aName;
        }

        public int getType() {
            return mType;
        }

        public String getNumbder() {
            return mNumbder;
        }

        public String getName() {
            return mName;
        }
    }
}
