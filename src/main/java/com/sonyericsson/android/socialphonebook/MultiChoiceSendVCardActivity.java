/*
 * Lets the user tick contacts, with the user's own contact listed first, and sends the ticked ones
 * as vCards by starting a send-vCard action. Loading takes two asynchronous queries in order:
 * startQuery reads raw contacts, whose post-processing fills mAccountInfoMap and only then starts
 * the contacts sub query. The sub query's cursor is wrapped together with a one-row MatrixCursor
 * for the own contact. The adapter unpacks that wrapper, keeps the own-contact row at list
 * position 0 and shifts every contact row down by mMySelfCursorCount. Each row's second line shows
 * the own-contact label, the linked label, or an account name and icon, chosen from the map.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.sonyericsson.android.socialphonebook.legacy.ImportIntents;
import com.sonyericsson.android.socialphonebook.model.ContactsStatusMgr;
import com.sonyericsson.android.socialphonebook.util.PhoneLocalAccountUtils;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncQueryHandler;
import com.sonyericsson.android.socialphonebook.widget.ContactsListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This activity is available for multi selection of contacts and sending multi-vcard.
 */
public class MultiChoiceSendVCardActivity extends MultiChoiceContactsActivity {
    /**
     * Action of the activity that sends the vCards; the three extras below carry its contact ids,
     * progress flag and chooser title.
     */
    private static final String SEND_VCARD_ACTION =
        "com.sonyericsson.android.socialphonebook.action.SEND_VCARD";
    private static final String CONTACTS_ID_EXTRA_DATA = "contacts_id";
    private static final String DISPLAY_PROGRESS_EXTRA_DATA = "display_progress";
    private static final String CHOOSE_TITLE_EXTRA_DATA = "choose_title";

    /**
     * Sub-line text for contacts without a single account entry in mAccountInfoMap; loaded once in
     * onCreate.
     */
    private String mLinkedContactLabel;

    /** The user's own contact, listed first. */
    private final Myself mMyselfContact = new Myself();

    @Override
    protected final void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        mLinkedContactLabel = getString(R.string.spb_strings_gen_contact_linked_txt);
    }

    @Override
    protected void startQuery() {
        // Raw contacts are sorted by contact_id so that prepareContactIds sees all rows of one
        // contact next to each other; the token routes the result in onPostQuery.
        mQueryHandler.startQuery(MultiChoiceSendQueryHandler.QUERY_TAG_RAW_CONTACTS, null,
                RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION, null, null, "contact_id ASC");
    }

    protected void startSubQuery() {
        // Cancels any still-pending sub query with the same token 42 before starting a new one,
        // since a content change restarts the whole load.
        mQueryHandler.cancelOperation(42);
        StringBuilder concatenatedWhere = new StringBuilder();
        concatenatedWhere.append(Contacts._ID);
        // Excludes the own contact, which is added separately as row 0, and keeps only contacts in
        // visible groups. Without the intent extras the id is 0, giving "_id<>0 AND
        // in_visible_group=1".
        concatenatedWhere.append("<>").append(mMyselfContact.getContactId());
        concatenatedWhere.append(" AND ").append(Contacts.IN_VISIBLE_GROUP).append("=1");
        mQueryHandler.startQuery(42, null,
                sContactsRequestUri, CONTACTS_SUMMARY_PROJECTION, concatenatedWhere.toString(),
                null, getSortOrder(CONTACTS_SUMMARY_PROJECTION));
    }

    @Override
    protected QueryHandler createQueryHandler() {
        return new MultiChoiceSendQueryHandler(this);
    }

    @Override
    protected final String getDoneBtnLabel() {
        return getResources().getString(R.string.spb_strings_send_contacts_send_txt);
    }

    @Override
    protected void onDoneBtnClicked() {
        sendMultiChoiceContacts();
    }

    private void sendMultiChoiceContacts() {
        // The checked ids are copied into a primitive array for the intent extra, keeping the
        // order getCheckedIds returns.
        ArrayList<Long> markedIds = getCheckedIds();
        /* call vCard sender with IDs. */
        int count = markedIds.size();
        long[] makredIds_long = new long[count];
        for (int i = 0; i < count; i++) {
            makredIds_long[i] = markedIds.get(i);
        }
        final Intent intent = new Intent(SEND_VCARD_ACTION);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(CONTACTS_ID_EXTRA_DATA, makredIds_long);
        intent.putExtra(DISPLAY_PROGRESS_EXTRA_DATA, true);
        intent.putExtra(CHOOSE_TITLE_EXTRA_DATA,
                getString(R.string.spb_strings_send_contacts_title_txt));
        startActivity(intent);

        // This screen finishes right after starting the sender.
        finish();
    }

    @Override
    protected ContactsListAdapter getAdapter() {
        return new MulitiChoiceSendListAdapter(this);
    }

    @Override
    protected int getContactsCount() {
        // Counts the own-contact row on top of the contacts the base class counts.
        return super.getContactsCount() + mMySelfCursorCount;
    }

    public class MultiChoiceSendQueryHandler extends QueryHandler {
        /**
         * Token of the raw contacts query; every other token in this handler is treated as the
         * contacts sub query.
         */
        private static final int QUERY_TAG_RAW_CONTACTS = 5110;

        public MultiChoiceSendQueryHandler(AbstractContactsListActivity aActivity) {
            super(aActivity);
        }

        @Override
        protected WeakAsyncQueryHandler.QueryResult onPostQuery(AbstractContactsListActivity aActivity,
                int aToken, Object aCookie, Cursor aCursor) {
            final WeakAsyncQueryHandler.QueryResult result;
            // prepareContactIds consumes and closes the raw contacts cursor and the result carries
            // a null cursor, so nothing is shown for this token. The sub query starts only after
            // the map is filled, so binding sees complete account data.
            if (aToken == QUERY_TAG_RAW_CONTACTS) {
                prepareContactIds(aCursor);
                startSubQuery();
                result = new WeakAsyncQueryHandler.QueryResult(aCookie, null);
            } else {
                mMyselfContact.getContactId(true);
                // getIndexedCursor receives mMySelfCursorCount, the number of rows placed ahead of
                // the contacts.
                Cursor indexedCursor = getIndexedCursor(aActivity, aCursor, mMySelfCursorCount);
                result = new WeakAsyncQueryHandler.QueryResult(aCookie, indexedCursor);
            }
            return result;
        }

        @Override
        protected final void onQueryComplete(AbstractContactsListActivity aActivity, int aToken,
                Object aCookie, Cursor aCursor) {
            // Sub query result: it is wrapped with a fresh own-contact cursor so the adapter's
            // changeCursor can split them again. A null cursor leaves the adapter unchanged.
            if (aToken != QUERY_TAG_RAW_CONTACTS) {
                MultiChoiceSendVCardActivity activity = (MultiChoiceSendVCardActivity) aActivity;
                if (aCursor != null) {
                    WithMyselfCursor result = new WithMyselfCursor(aCursor);
                    result.mMyselfCursor = getMyselfCursor();
                    ((CursorAdapter) activity.mAdapter).changeCursor(result);
                }
            } else if (aCursor != null) {
                aCursor.close();
            }
        }

        /**
         * Builds the single own-contact row. Column 0 holds the contact id, which bindContactView
         * reads to recognise the own contact; column 1 holds the number or the own-contact label,
         * and column 5 the photo id; all other columns stay null.
         */
        private Cursor getMyselfCursor() {
            MatrixCursor matrixCursor =
                new MatrixCursor(AbstractContactsListActivity.CONTACTS_SUMMARY_PROJECTION);
            Object[] row = new Object[AbstractContactsListActivity.CONTACTS_SUMMARY_PROJECTION.length];
            row[0] = mMyselfContact.getContactId();
            row[1] = mMyselfContact.getPhoneNumberOrDefault();
            row[5] = mMyselfContact.getPhotoId();
            matrixCursor.addRow(row);
            return matrixCursor;
        }
    }

    /**
     * Carries the own-contact cursor alongside the contacts cursor through changeCursor; as a
     * wrapper it delegates only to the contacts cursor.
     */
    private static class WithMyselfCursor extends CursorWrapper {
        private Cursor mMyselfCursor;

        private Cursor mContactsCursor;

        private WithMyselfCursor(Cursor contactsCursor) {
            super(contactsCursor);
            mContactsCursor = contactsCursor;
        }
    }

    private final class MulitiChoiceSendListAdapter extends ChoiceContactListAdatpter {
        /**
         * Own-contact cursor; setMyselfCursor closes the previous one before replacing it.
         */
        private Cursor mMySelfCursor;

        public MulitiChoiceSendListAdapter(Context aContext) {
            super(aContext);
        }

        private void setMyselfCursor(Cursor aCursor) {
            if (mMySelfCursor != null) {
                mMySelfCursor.close();
            }
            mMySelfCursor = aCursor;
        }

        @Override
        public boolean isEnabled(int aPosition) {
            // Row 0, the own contact, is always enabled; other rows are enabled only when their id
            // is not negative.
            return (aPosition == 0) ? true : (getItemId(aPosition) >= 0);
        }

        @Override
        public int getCount() {
            // Adds the own-contact row, but reports 0 while the data is invalid, which keeps
            // getView from being reached in that state.
            return mDataValid ? (super.getCount() + mMySelfCursorCount) : 0;
        }

        @Override
        public void doOnContentChanged() {
            MultiChoiceSendVCardActivity.this.startQuery();
        }

        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            if (!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }

            View v;
            // Positions below mMySelfCursorCount read the own-contact cursor, all others the
            // contacts cursor shifted back. Example with a count of 1: position 0 is own-contact
            // row 0, and position 3 is contacts row 2.
            Cursor cursor = (aPosition < mMySelfCursorCount) ? mMySelfCursor : mCursor;
            int realPosition = getRealPosition(aPosition);
            if (!cursor.moveToPosition(realPosition)) {
                throw new IllegalStateException("couldn't move cursor to position " + aPosition);
            }

            if (aConvertView == null) {
                v = newView(mContext, cursor, aParent);
            } else {
                v = aConvertView;
            }

            bindView(v, mContext, cursor);

            return v;

        }

        @Override
        public void changeCursor(Cursor aCursor) {
            // A wrapped cursor is split: the own-contact part is kept here, the contacts part goes
            // to the base adapter, and mDataValid is forced true. Any other cursor, null included,
            // drops and closes the own-contact cursor.
            if (aCursor != null && aCursor instanceof WithMyselfCursor) {
                WithMyselfCursor cursor = (WithMyselfCursor) aCursor;
                setMyselfCursor(cursor.mMyselfCursor);
                super.changeCursor(cursor.mContactsCursor);
                mDataValid = true;
            } else {
                Cursor cursor = aCursor;
                setMyselfCursor(null);
                super.changeCursor(cursor);
            }
            // Runs after every cursor change, so the saved list state is applied to the new rows.
            MultiChoiceSendVCardActivity.this.restoreListState(MultiChoiceSendVCardActivity.this);
        }

        private int getRealPosition(int aPosition) {
            return (aPosition < mMySelfCursorCount) ? aPosition : (aPosition - mMySelfCursorCount);
        }

        @Override
        public Object getItem(int aPosition) {
            Object result;
            if (mMySelfCursor != null && aPosition < mMySelfCursorCount) {
                mMySelfCursor.moveToPosition(getRealPosition(aPosition));
                result = mMySelfCursor;
            } else {
                result = super.getItem(getRealPosition(aPosition));
            }
            return result;
        }

        @Override
        public long getItemId(int aPosition) {
            long result;
            if (mMySelfCursor != null && aPosition < mMySelfCursorCount) {
                // Uses aPosition directly, which equals the real position for own-contact rows; a
                // failed move gives id 0.
                result = mMySelfCursor.moveToPosition(aPosition) ? mMySelfCursor.getLong(mRowIDColumn)
                        : 0;
            } else {
                result = super.getItemId(getRealPosition(aPosition));
            }
            return result;
        }

        @Override
        protected final void bindContactView(View aView, Context aContext, Cursor aCursor) {
            super.bindContactView(aView, aContext, aCursor);
            // The sub line is chosen from three cases: the own contact (its label shown only when
            // it has a number, never an icon), a contact missing from mAccountInfoMap (shown as
            // linked), and a contact with one raw contact (shown with its account).
            ContactNameCache cache = (ContactNameCache) aView.getTag();
            long cid = aCursor.getLong(0);
            AccountInfo account = mAccountInfoMap.get(cid);
            if (mMyselfContact.getContactId() == cid) { // myself contact
                if (mMyselfContact.hasPhoneNumber()) {
                    cache.mSubLineView.setVisibility(View.VISIBLE);
                    cache.mDataView.setVisibility(View.VISIBLE);
                    cache.mDataView
                        .setText(R.string.spb_strings_contacts_long_press_option_title_myself_txt);
                }
                cache.mIconView.setVisibility(View.GONE);
            } else if (account == null) {// linked contact
                cache.mDataView.setText(mLinkedContactLabel);
                cache.mSubLineView.setVisibility(View.VISIBLE);
                cache.mDataView.setVisibility(View.VISIBLE);
                cache.mIconView.setVisibility(View.GONE);
            } else {
                // Phone-local accounts get the phone label and icon; other typed accounts show
                // their name, plus the small account icon when one exists; a null type hides the
                // sub line.
                String accType = account.getAccountType();
                if (PhoneLocalAccountUtils.isPhoneLocalAccount(accType, account.getAccountName())) {
                    cache.mSubLineView.setVisibility(View.VISIBLE);
                    cache.mDataView.setVisibility(View.VISIBLE);
                    cache.mDataView.setText(R.string.account_phone);
                    cache.mIconView.setVisibility(View.VISIBLE);
                    cache.mIconView.setImageResource(R.drawable.spb_gen_two_row_list_phone_contact_icn);
                } else {
                    if (accType != null) {
                        cache.mSubLineView.setVisibility(View.VISIBLE);
                        cache.mDataView.setVisibility(View.VISIBLE);
                        cache.mDataView.setText(account.getAccountName());
                        Drawable icon =
                            ContactsStatusMgr.getAccountSmallIcon(MultiChoiceSendVCardActivity.this,
                                    accType);
                        if (icon != null) {
                            cache.mIconView.setImageDrawable(icon);
                            cache.mIconView.setVisibility(View.VISIBLE);
                        } else {
                            cache.mIconView.setVisibility(View.GONE);
                        }
                    } else {// Joined contact
                        cache.mSubLineView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Maps each contact id to the account of its raw contact, but only while the contact has
     * exactly one. Rows arrive sorted by contact id, so a repeat of the previous id removes the
     * entry. Example: rows (7, A), (7, B), (9, C) leave only {9: C}, so contact 7 is bound as
     * linked. The cursor is closed even when reading fails; a null cursor leaves the map
     * untouched.
     */
    private void prepareContactIds(Cursor aCursor) {
        if (aCursor != null) {
            mAccountInfoMap.clear();
            int cidIdx = aCursor.getColumnIndex(RawContacts.CONTACT_ID);
            int accTypeIdx = aCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
            int accNameIdx = aCursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
            long cid;
            long prevCid = -1;
            String accType;
            String accName;
            try {
                while (aCursor.moveToNext()) {
                    cid = aCursor.getLong(cidIdx);
                    accType = aCursor.getString(accTypeIdx);
                    accName = aCursor.getString(accNameIdx);
                    if (cid != prevCid) { // first one
                        prevCid = cid;
                        mAccountInfoMap.put(cid, new AccountInfo(accType, accName));
                    } else {
                        mAccountInfoMap.remove(cid);
                    }
                }
            } finally {
                aCursor.close();
            }
        }
    }

    /**
     * The user's own contact as the contact list that starts this screen hands it over
     * (SEND_VCARD_LIST): its contact id, its number or the "Me" label, and its photo id. Without
     * the extras there is no such contact (id 0).
     */
    private final class Myself {
        /**
         * Every getter reads the starting intent anew rather than caching values.
         */
        long getContactId() {
            return getIntent().getLongExtra(ImportIntents.EXTRA_MYSELF_CONTACTS_ID, 0);
        }

        /**
         * The flag is not used; the result equals getContactId().
         */
        long getContactId(boolean aPrepareMyself) {
            return getContactId();
        }

        String getPhoneNumberOrDefault() {
            final String number = getIntent().getStringExtra(ImportIntents.EXTRA_MYSELF_NUMBER);
            return number != null ? number
                    : getString(R.string.spb_strings_contacts_long_press_option_title_myself_txt);
        }

        boolean hasPhoneNumber() {
            // True when a number extra was given, unless its text equals the own-contact label.
            return !getPhoneNumberOrDefault().equals(
                    getString(R.string.spb_strings_contacts_long_press_option_title_myself_txt));
        }

        long getPhotoId() {
            return getIntent().getLongExtra(ImportIntents.EXTRA_MYSELF_PHOTO_ID, 0);
        }
    }

    /** map for getting AccountInfo by contact_id */
    private HashMap<Long, AccountInfo> mAccountInfoMap = new HashMap<Long, AccountInfo>();
    /** for myself cursor */
    private int mMySelfCursorCount = 1;

    /** projection for RawContacts table */
    private static final String[] RAW_CONTACTS_PROJECTION =
        { RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE,
                RawContacts.ACCOUNT_NAME };

    /** base contact request uri */
    private static final Uri sContactsRequestUri;
    static {
        /* Build request uri for contacts loader query */
        final Uri.Builder builder = Contacts.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("requesting_package", "");
        // Built once in the static initializer from Contacts.CONTENT_URI plus a requesting_package
        // query parameter; startSubQuery uses it for the contacts sub query.
        sContactsRequestUri = builder.build();
    }
}
