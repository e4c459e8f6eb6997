/*
 * Lets the user pick contacts to delete, shows each row's account, and hands the chosen IDs to
 * DeleteContactsProcessActivity. Loading runs in two chained steps. startQuery reads raw contacts
 * sorted by contact ID, and the query handler turns that cursor into mAccountInfoMap.
 * startSubQuery then loads the visible contacts that have at least one raw contact that is not
 * read-only and not of a read-only account type. The adapter reads mAccountInfoMap while binding
 * rows, so the map is rebuilt before the contacts cursor is swapped in. Confirming the delete
 * dialog starts the process activity, and any result from it finishes this activity.
 */
package com.sonyericsson.android.socialphonebook;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.sonyericsson.android.socialphonebook.model.ContactsStatusMgr;
import com.sonyericsson.android.socialphonebook.model.DeleteContactHelper;
import com.sonyericsson.android.socialphonebook.util.PhoneLocalAccountUtils;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncQueryHandler;
import com.sonyericsson.android.socialphonebook.widget.ContactsListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An Activity type content picker for contacts deletion.
 */
public class DeleteContactsActivity extends MultiChoiceContactsActivity {

    /** Private Tag */
    private static final String TAG = "DeleteContactsActivity";

    /**
     * Positions of CONTACT_ID and ACCOUNT_TYPE within RAW_CONTACTS_PROJECTION;
     * prepareWritableContactIds looks its columns up by name instead, so reordering the projection
     * does not affect it.
     */
    static final int CONTACT_ID_COLUMN_INDEX = 1;
    static final int ACCOUNT_TYPE_COLUMN_INDEX = 2;

    /**
     * Columns for the first query; ACCOUNT_NAME is needed both for the phone-local account check
     * and as the row label.
     */
    private static final String[] RAW_CONTACTS_PROJECTION = new String[] {
        RawContacts._ID,
        RawContacts.CONTACT_ID,
        RawContacts.ACCOUNT_TYPE,
        RawContacts.ACCOUNT_NAME
    };

    /**
     * Indicate that the caller of the sub-activity can get the checked id list.
     */
    public static final String EXTRA_CHECKE_IDS = "checked_ids";

    /**
     * The request code to indicate requests triggered from DeleteContactsActivity.
     */
    public static final int REQUEST_CODE_FOR_DELETE_PROCESS = 100;

    /**
     * Static, so a listener set through setDialogListener applies to every instance of this
     * activity and stays set until removeDialogListener is called.
     */
    private static DeleteContactsDialogListener mDialogListener;

    private DeleteContactHelper mDeleteContactHelper;
    private String mLinkedContactLabel;

    /**
     * Maps a contact ID to the account of its single raw contact; contacts with two or more raw
     * contacts are left out, which bindContactView shows as a linked contact. It is cleared and
     * refilled on every raw-contacts result.
     */
    private HashMap<Long, AccountInfo> mAccountInfoMap =
            new HashMap<Long, AccountInfo>();

    @Override
    protected final void onCreate(Bundle aSavedInstanceState) {
        SpbLog.begin(TAG);
        // Must be set before any query result arrives, since startSubQuery reads the read-only
        // account types from it.
        mDeleteContactHelper = new DeleteContactHelper(this);
        super.onCreate(aSavedInstanceState);
        mLinkedContactLabel = getString(R.string.spb_strings_gen_linked_contact_txt);
        SpbLog.end(TAG);
    }



    /**
     * Queries each RawContact with its contact ID and account info.
     * Contacts consisting of multiple raw contacts are later shown with
     * the "Linked Contact" label.
     */
    @Override
    protected void startQuery() {
        SpbLog.w(TAG, "startQuery");
        StringBuilder sb = new StringBuilder();

        // Append constraint of selection
        sb.append(RawContacts._ID);
        // Rows whose deleted column equals 2 are excluded both here and by the clause
        // appendGalSelection adds, giving: _id IN (SELECT _id FROM raw_contacts WHERE deleted <>
        // 2) and deleted <> 2.
        sb.append(" IN (SELECT _id FROM raw_contacts WHERE deleted <> 2)");
        appendGalSelection(sb);
        String selClause = sb.toString();
        // Ascending contact ID order is required: prepareWritableContactIds detects linked
        // contacts only by comparing each row with the one before it.
        mQueryHandler.startQuery(DeleteContactQueryHandler.QUERY_TAG_RAW_CONTACTS, null,
                RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION, selClause, null,
                RawContacts.CONTACT_ID + " ASC");
    }

    /**
     * Overwritten method for creating DeleteContactQueryHandler.
     */
    @Override
    protected AbstractContactsListActivity.QueryHandler createQueryHandler() {
        return new DeleteContactQueryHandler(this);
    }

    /**
     * Overwritten method for customized DeleteListAdapter.
     * @see
     * com.sonyericsson.android.socialphonebook.MultiChoiceContactsActivity#getAdapter()
     */
    @Override
    protected ContactsListAdapter getAdapter() {
        return new DeleteListAdapter(this);
    }

    /**
     * Overwritten adapter to display contacts with their account info
     */
    private class DeleteListAdapter extends ChoiceContactListAdatpter {
        /**
         * Item IDs checked before a requery, used to check the same contacts again once the new
         * cursor is in place.
         */
        private List<Long> mCheckedItemIds = new ArrayList<Long>();

        public DeleteListAdapter(Context aContext) {
            super(aContext);
        }

        @Override
        protected View newContactView(Context aContext, Cursor aCursor, ViewGroup aParent) {
            View v = super.newContactView(aContext, aCursor, aParent);
            return v;
        }

        @Override
        protected final void bindContactView(View aView, Context aContext, Cursor aCursor) {
            super.bindContactView(aView, aContext, aCursor);

            ContactNameCache cache = (ContactNameCache)aView.getTag();
            // Column 0 of the contacts cursor is used as the key into mAccountInfoMap.
            long cid = aCursor.getLong(0);
            AccountInfo account = mAccountInfoMap.get(cid);
            SpbLog.d(TAG, "bindContactView " + cid + " acc: " + account);
            // No entry means the contact had several raw contacts, or none in the last
            // raw-contacts result, so the row gets the linked-contact label and no icon.
            if (account == null) {
                cache.mDataView.setText(mLinkedContactLabel);
                cache.mSubLineView.setVisibility(View.VISIBLE);
                cache.mDataView.setVisibility(View.VISIBLE);
                cache.mIconView.setVisibility(View.GONE);
            } else {
                String accType = account.getAccountType();
                SpbLog.d(TAG, " aname" + account.getAccountName() + " atype " + accType);
                // Phone-local accounts get a fixed label and icon instead of the account name.
                if (PhoneLocalAccountUtils.isPhoneLocalAccount(accType, account.getAccountName())) {
                    cache.mSubLineView.setVisibility(View.VISIBLE);
                    cache.mDataView.setVisibility(View.VISIBLE);
                    cache.mDataView.setText(R.string.account_phone);
                    cache.mIconView.setVisibility(View.VISIBLE);
                    cache.mIconView.setImageResource(
                            R.drawable.spb_gen_two_row_list_phone_contact_icn);
                } else if (accType != null) {
                    cache.mSubLineView.setVisibility(View.VISIBLE);
                    cache.mDataView.setVisibility(View.VISIBLE);
                    // If the account type is SIM, use the label defined in the authenticator.
                    // Otherwise, use the account name.
                    CharSequence accountLabel;

                    // For the SIM account type the label comes from its authenticator via
                    // getAccountDisplayLabel; every other type shows the account name.
                    if ("com.sonyericsson.adncontacts".equals(accType)) {
                        accountLabel = getAccountDisplayLabel(
                                "com.sonyericsson.adncontacts");
                    } else {
                        accountLabel = account.getAccountName();
                    }
                    cache.mDataView.setText(accountLabel);
                    Drawable icon = ContactsStatusMgr.
                            getAccountSmallIcon(DeleteContactsActivity.this, accType);
                    // Visibility is set in both branches because list views are reused; otherwise
                    // a row could keep the icon of a contact it showed before.
                    if (icon != null) {
                        cache.mIconView.setImageDrawable(icon);
                        cache.mIconView.setVisibility(View.VISIBLE);
                    } else {
                        cache.mIconView.setVisibility(View.GONE);
                    }
                } else {
                    // A null account type that is not phone-local hides the whole sub line.
                    cache.mSubLineView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void doOnContentChanged() {
            // Checks are saved before the requery because the adapter's cursor, and with it every
            // list position, is replaced when the new contacts result arrives.
            saveCheckedItems();
            DeleteContactsActivity.this.startQuery();
        }

        /**
         * Records the item ID rather than the position of each checked row, so a check follows its
         * contact when rows are added, removed or reordered.
         */
        private void saveCheckedItems() {
            mCheckedItemIds.clear();
            final int count = getListView().getCount();
            for (int i = 0; i < count; i++) {
                if (getListView().isItemChecked(i)) {
                    mCheckedItemIds.add(getListView().getItemIdAtPosition(i));
                }
            }
        }

        /**
         * Called after changeCursor; checks every row whose item ID was saved. IDs missing from
         * the new cursor are simply not matched: saved {12, 40} with 40 gone leaves one checked
         * row. The button state is refreshed because the checked count may have changed.
         */
        private void restoreCheckedItems() {
            ListAdapter adapter = getListAdapter();
            final int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                if (mCheckedItemIds.contains(adapter.getItemId(i))) {
                    getListView().setItemChecked(i, true);
                }
            }
            updateButtonState();
        }
    };

    private void startSubQuery() {
        // Cancel on-going query if needed
        mQueryHandler.cancelOperation(DeleteContactQueryHandler.QUERY_TAG_CONTACTS);

        String[] roAccountTypeArray = mDeleteContactHelper.getReadOnlyAccountTypes();
        StringBuilder sb = new StringBuilder();

        // Exclude all contacts belonging to read only Account Type
        if (roAccountTypeArray != null && roAccountTypeArray.length > 0) {
            sb.append(Contacts._ID);
            sb.append(" IN (SELECT DISTINCT ").append(RawContacts.CONTACT_ID);
            sb.append(" FROM raw_contacts WHERE ");
            sb.append("raw_contact_is_read_only").append("=0 AND (");
            sb.append(RawContacts.ACCOUNT_TYPE).append(" NOT IN (");

            for (int i = 0; i < roAccountTypeArray.length; i++) {
                sb.append(DatabaseUtils.sqlEscapeString(roAccountTypeArray[i])).append(",");
            }

            // Drops the trailing comma left by the loop; the array is non-empty inside this
            // branch, so there is always one to remove.
            sb.setLength(sb.length() - 1);
            sb.append(") OR ").append(RawContacts.ACCOUNT_TYPE).append(" IS NULL)");
            sb.append(") AND ");
        }
        sb.append(Contacts.IN_VISIBLE_GROUP).append("=1");
        String selClause = sb.toString();

        mQueryHandler.startQuery(DeleteContactQueryHandler.QUERY_TAG_CONTACTS, null,
                Contacts.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION, selClause, null,
                getSortOrder(CONTACTS_SUMMARY_PROJECTION));
    }

    /**
     * Query handler that builds the account info map from the raw contacts
     * and then queries the contacts to display.
     */
    private class DeleteContactQueryHandler extends QueryHandler {

        /**
         * Tokens that tell the two queries apart; any token other than QUERY_TAG_RAW_CONTACTS is
         * handled as the contacts query.
         */
        private static final int QUERY_TAG_RAW_CONTACTS = 5110;

        private static final int QUERY_TAG_CONTACTS = 42;

        /**
         * Constructor.
         *
         * @param aActivity AbstractContactsListActivity
         */
        public DeleteContactQueryHandler(AbstractContactsListActivity aActivity) {
            super(aActivity);
        }

        /**
         * Builds mAccountInfoMap from the sorted raw-contacts cursor and always closes it. The
         * first row of a contact ID adds an entry, and each later row with the same ID removes it.
         * Contact IDs 3, 7, 7, 9 leave entries for 3 and 9, so 7 shows as linked. A null cursor
         * leaves the previous map untouched.
         */
        private void prepareWritableContactIds(Cursor aCursor) {
            SpbLog.begin(TAG);

            if (aCursor != null) {
                mAccountInfoMap.clear();

                final int cidIdx = aCursor.getColumnIndex(RawContacts.CONTACT_ID);
                final int accTypeIdx = aCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
                final int accNameIdx = aCursor.getColumnIndex(RawContacts.ACCOUNT_NAME);

                SpbLog.d(TAG, "prepareWritableContactIds cid:" + cidIdx + " accType:"
                        + accTypeIdx + " accName:" + accNameIdx);

                try {
                    // Rows are sorted by contact ID; a repeated ID marks a linked contact
                    long prevCid = -1L;
                    if (aCursor.moveToFirst()) {
                        do {
                            long cid = aCursor.getLong(cidIdx);
                            if (cid != prevCid) {
                                mAccountInfoMap.put(
                                        cid,
                                        new AccountInfo(aCursor.getString(accTypeIdx),
                                                        aCursor.getString(accNameIdx)));
                                prevCid = cid;
                            } else {
                                // prevCid already equals cid here, so a third or later row for the
                                // same contact removes it again and keeps it out of the map.
                                mAccountInfoMap.remove(cid);
                            }
                        } while (aCursor.moveToNext());
                    }
                } finally {
                   aCursor.close();
                }
            }
            SpbLog.end(TAG);
        }

        @Override
        protected WeakAsyncQueryHandler.QueryResult onPostQuery(AbstractContactsListActivity aActivity,
                int aToken, Object aCookie, Cursor aCursor) {

            SpbLog.d(TAG, "onPostQuery " + aToken);
            WeakAsyncQueryHandler.QueryResult result;

            // The raw-contacts cursor is consumed and closed here before the contacts query
            // starts, so this result carries no cursor to display.
            if (aToken == QUERY_TAG_RAW_CONTACTS) {
                prepareWritableContactIds(aCursor);
                startSubQuery();
                result = new WeakAsyncQueryHandler.QueryResult(aCookie, null);
            } else {
                Cursor cursor = getIndexedCursor(aActivity, aCursor);
                result = new WeakAsyncQueryHandler.QueryResult(aCookie, cursor);
            }
             return result;
        }

        @Override
        protected void onQueryComplete(AbstractContactsListActivity aActivity, int aToken,
                Object aCookie, Cursor aCursor) {
            SpbLog.begin(TAG);

            // Only the contacts query updates the list: the new cursor replaces the old one, then
            // the saved checks are applied to it.
            if (aToken != QUERY_TAG_RAW_CONTACTS) {
                ((CursorAdapter)getListAdapter()).changeCursor(aCursor);

                ((DeleteListAdapter) aActivity.getListAdapter())
                                                    .restoreCheckedItems();
            } else {
                // The raw-contacts step passes a null cursor from onPostQuery; the guard covers
                // any cursor that still arrives.
                if (aCursor != null) {
                    aCursor.close();
                }
            }
            SpbLog.end(TAG);
        }
    }

    @Override
    protected final String getDoneBtnLabel() {
        return getResources().getString(R.string.spb_strings_gen_delete_txt);
    }

    @Override
    protected final void onDoneBtnClicked() {

        // The message is pluralised by the number of checked contacts; only the positive button
        // starts deletion, and cancel just closes the dialog.
        Dialog dlg = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.deleteConfirmation_title)
                .setMessage(
                        getResources().getQuantityText(
                                R.plurals.spb_strings_delete_multiple_delete_confirmation_txt,
                                getCheckedCount()))
                .setPositiveButton(
                        R.string.spb_strings_gen_ok_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                deleteContacts();
                            }
                        })
                .setNegativeButton(
                        R.string.spb_strings_gen_cancel_txt, null)
                .show();

        // The listener receives the dialog after it has been shown.
        if (mDialogListener != null) {
            mDialogListener.onDialogCreated(dlg);
        }

    }

    /**
     * Delete contacts process activity.
     * To execute this process on other thread, start DeleteContactsProcessActivity.
     */
    private void deleteContacts() {
        // Checked IDs are copied into a primitive long array because the process activity reads
        // them back with getLongArrayExtra.
        Intent intent =
                new Intent(this, DeleteContactsProcessActivity.class);
        ArrayList<Long> markedIds = getCheckedIds();
        int count = markedIds.size();
        long[] makredIds_long = new long[count];
        for (int i = 0; i < count; i++) {
            makredIds_long[i] = markedIds.get(i).longValue();
        }
        intent.putExtra(EXTRA_CHECKE_IDS, makredIds_long);

        // If the activity cannot be started, the error is only logged and this screen stays open.
        try {
            startActivityForResult(intent, REQUEST_CODE_FOR_DELETE_PROCESS);
        } catch (Exception e) {
            SpbLog.e(TAG, e.toString());
        }
    }
    /**
     * Finishes on any result, whatever the request or result code, so the picker closes once the
     * deletion activity returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }

    /**
     * Sets the listener notified when the delete confirmation dialog is created.
     *
     * @param aListener delete listener
     */
    public static void setDialogListener(DeleteContactsDialogListener aListener) {
        mDialogListener = aListener;
    }
    /**
     * Removes the delete confirmation dialog listener.
     *
     * @param aListener delete listener
     */
    public static void removeDialogListener(DeleteContactsDialogListener aListener) {
        // Clears whatever listener is set, whichever listener is passed in.
        mDialogListener = null;
    }

    /**
     * Interface for receiving the delete confirmation dialog when it is created.
     * Call setDialogListener to get notification on dialog creation.
     */
    public interface DeleteContactsDialogListener {
        /**
         * onDialogCreated
         * @param aDialog delete confirmation dialog
         */
        void onDialogCreated(Dialog aDialog);
    }
    /**
     * Adds the deleted <> 2 condition to the outer raw-contacts selection; the leading space joins
     * it to the IN clause.
     */
    private void appendGalSelection(StringBuilder aBuilder) {
            aBuilder.append(" and deleted <> 2");
    }

    /**
     * Returns the label of the first authenticator whose type equals aType, loaded from that
     * authenticator's package. If none matches, the type string itself is returned.
     */
    private CharSequence getAccountDisplayLabel(String aType) {
        CharSequence accountDisplayLabel = aType;
        AccountManager accMgr =
                (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        final PackageManager pm = getPackageManager();
        AuthenticatorDescription[] accTypes = accMgr.getAuthenticatorTypes();
        for (AuthenticatorDescription auth : accTypes) {
            if (aType.equals(auth.type)) {
                accountDisplayLabel = pm.getText(auth.packageName, auth.labelId, null);
                break;
            }
        }
        return accountDisplayLabel;
    }
}
