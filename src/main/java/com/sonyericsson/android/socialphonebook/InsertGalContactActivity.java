/*
 * Creates a new contact by copying the contact that the launching intent's data URI points to: its
 * names, phones, emails, organization, note and nickname. onCreate starts AddContactTask. Its
 * background step asks AccountTypeManager for accounts. With zero or one account it calls
 * addToContact directly; with several it returns a dialog builder, which onPostExecute shows so
 * the user can pick one. addToContact reads the source data rows on a new thread into a
 * GalContactItem, then inserts one raw contact plus its data rows in a single applyBatch call.
 * After the batch returns, a toast is shown on the UI thread and the activity finishes; cancelling
 * the chooser also finishes it.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.model.AccountType;
import com.sonyericsson.android.socialphonebook.model.AccountTypeManager;
import com.sonyericsson.android.socialphonebook.model.AccountWithDataSet;
import com.sonyericsson.android.socialphonebook.util.PhoneLocalAccountUtils;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An activity for creating a new contact from the GAL.
 */
public class InsertGalContactActivity extends Activity {
    /**
     * Log tag used when the batch insert throws.
     */
    private static final String TAG = "InsertGalContactActivity";

    /**
     * Columns read from the source contact's data rows. The StructuredName constants name the
     * generic data columns, so the same strings serve every MIME type the loop in addToContact
     * handles. The trailing comments give each column's cursor index.
     */
    private static final String[] DATA_PROJECTION = {
        CommonDataKinds.StructuredName._ID,                    // Data._ID              = 0
        CommonDataKinds.StructuredName.RAW_CONTACT_ID,         // Data.RAW_CONTACT_ID   = 1
        CommonDataKinds.StructuredName.CONTACT_ID,             // Data.CONTACT_ID       = 2
        CommonDataKinds.StructuredName.MIMETYPE,               // Data.MIMETYPE         = 3
        CommonDataKinds.StructuredName.IS_PRIMARY,             // Data.IS_PRIMARY       = 4
        CommonDataKinds.StructuredName.IS_SUPER_PRIMARY,       // Data.IS_SUPER_PRIMARY = 5

        CommonDataKinds.StructuredName.DATA1,                  // Data.DATA1            = 6
        CommonDataKinds.StructuredName.DATA2,                  // Data.DATA2            = 7
        CommonDataKinds.StructuredName.DATA3,                  // Data.DATA3            = 8
        CommonDataKinds.StructuredName.DATA4,                  // Data.DATA4            = 9
        CommonDataKinds.StructuredName.DATA5,                  // Data.DATA5            = 10
        CommonDataKinds.StructuredName.DATA6,                  // Data.DATA6            = 11
        CommonDataKinds.StructuredName.DATA7,                  // Data.DATA7            = 12
        CommonDataKinds.StructuredName.DATA8,                  // Data.DATA8            = 13
        CommonDataKinds.StructuredName.DATA9,                  // Data.DATA9            = 14
        CommonDataKinds.StructuredName.DATA10,                 // Data.DATA10           = 15
        CommonDataKinds.StructuredName.DATA11,                 // Data.DATA11           = 16
        CommonDataKinds.StructuredName.DATA12,                 // Data.DATA12           = 17
        CommonDataKinds.StructuredName.DATA13,                 // Data.DATA13           = 18
        CommonDataKinds.StructuredName.DATA14,                 // Data.DATA14           = 19
        CommonDataKinds.StructuredName.DATA15,                 // Data.DATA15           = 20
    };

    /**
     * Maps each column name to its cursor index, built once from DATA_PROJECTION, so reads can say
     * DATA_PROJECTION_MAP.get(Data.DATA1) instead of a bare 6. A key not in the projection would
     * return null and throw when unboxed to int.
     */
    public static final HashMap<String, Integer> DATA_PROJECTION_MAP;
    static {
        // With capacity equal to the entry count and load factor 1, all 21 puts stay below the
        // resize threshold.
        DATA_PROJECTION_MAP = new HashMap<String, Integer>(DATA_PROJECTION.length, 1f);

        // Index i matches the cursor's column order because this same array is passed as the query
        // projection.
        for (int i = 0; i < DATA_PROJECTION.length; i++) {
            DATA_PROJECTION_MAP.put(DATA_PROJECTION[i], i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No content view is set. The only UI is the account chooser dialog and the result toast.
        super.onCreate(savedInstanceState);

        // The task does its work off the UI thread, so onCreate returns at once.
        new AddContactTask(this).execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Picks the target account in the background. When a choice is needed, it returns a dialog
     * builder for onPostExecute to show on the UI thread. Being a static nested class, it holds no
     * implicit reference to the activity and reaches it only through the target parameter.
     */
    private static class AddContactTask extends WeakAsyncTask<Void, Void, AlertDialog.Builder,
            InsertGalContactActivity> {

        public AddContactTask(InsertGalContactActivity target) {
            super(target);
        }

        @Override
        protected AlertDialog.Builder doInBackground(final InsertGalContactActivity target,
                Void... params) {
            final AccountTypeManager accountTypes = AccountTypeManager.getInstance(target);
            final LayoutInflater dialogInflater =
                    (LayoutInflater) target.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The branches below depend only on the size of this list: with zero or one account,
            // no dialog is needed.
            final List<AccountWithDataSet> writable =
                    accountTypes.getAccounts(true, "gal");

            AlertDialog.Builder builder = null;

            // With no account, null reaches addToContact, which writes null account name, type and
            // data set on the raw contact. The builder stays null, so onPostExecute shows nothing.
            if (writable.isEmpty()) {
                addToContact(null, target);
            } else if (writable.size() == 1) {
                // A single account is used without asking the user.
                final AccountWithDataSet account = writable.get(0);
                addToContact(account, target);
            } else {
                // Several accounts: build a chooser whose getView inflates its own rows, choosing
                // one of two layouts per item.
                @SuppressWarnings("unchecked")
                final ArrayAdapter<AccountWithDataSet> accountAdapter =
                new ArrayAdapter<AccountWithDataSet>(
                        target, android.R.layout.simple_list_item_2, writable) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View resultView;

                        AccountWithDataSet account = getItem(position);

                        // Phone-local accounts show one line with a fixed label instead of the
                        // account name and type label.
                        if (PhoneLocalAccountUtils.isPhoneLocalAccount(account.type,
                                account.name)) {
                            resultView = dialogInflater.inflate(android.R.layout.simple_list_item_1,
                                    parent, false);
                            TextView text1 = (TextView) resultView.findViewById(android.R.id.text1);
                            text1.setText(R.string.account_phone);
                        } else {
                            resultView = dialogInflater.inflate(android.R.layout.simple_list_item_2,
                                    parent, false);

                            final TextView text1 =
                                    (TextView) resultView.findViewById(android.R.id.text1);
                            final TextView text2 =
                                    (TextView) resultView.findViewById(android.R.id.text2);

                            // The type label comes from AccountTypeManager, looked up by account
                            // type with a null data set.
                            AccountType accountType =
                                    accountTypes.getAccountType(account.type, null);

                            text1.setText(account.name);
                            text2.setText(accountType.getDisplayLabel(target));
                        }

                        return resultView;
                    }
                };

                // The which argument is the tapped row index, so it maps straight back to the same
                // adapter item. The insert starts before the dismiss; the activity is finished
                // later by addToContact's UI-thread callback.
                final DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountWithDataSet account =
                                accountAdapter.getItem(which);

                        addToContact(account, target);
                        dialog.dismiss();
                    }
                };

                // Backing out of the chooser finishes the activity without inserting anything.
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        target.finish();
                    }
                };

                builder = new AlertDialog.Builder(target);
                builder.setTitle(R.string.dialog_new_contact_account);
                // Row 0 is shown checked by default, but nothing is inserted until a row is
                // clicked.
                builder.setSingleChoiceItems(accountAdapter, 0, clickListener);
                builder.setOnCancelListener(cancelListener);
            }

            return builder;
        }

        @Override
        protected void onPostExecute(InsertGalContactActivity target, AlertDialog.Builder result) {
            // Null means addToContact has already been started, so there is no dialog to show.
            if (result != null) {
                result.create().show();
            }
        }

        /**
         * Copies the source contact into a new raw contact under account, or with null account
         * fields when account is null. The work runs on a fresh thread because this method is
         * called both from doInBackground and from the dialog click on the UI thread, and both the
         * query and applyBatch block. The activity is finished only from the runOnUiThread
         * callback posted after applyBatch returns.
         */
        private void addToContact(final AccountWithDataSet account,
                final InsertGalContactActivity target) {
            final ContentResolver resolver = target.getContentResolver();
            // The source contact's URI comes from the launching intent's data.
            final Uri contactUri = target.getIntent().getData();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Fields stay null unless a matching data row sets them; the inserts below
                    // skip null fields.
                    GalContactItem item = new GalContactItem();

                    // A null URI, or the bare Contacts.CONTENT_URI with no contact selected, skips
                    // the query and leaves the item empty. In that case only the raw contact row
                    // is inserted.
                    if (contactUri != null && !Contacts.CONTENT_URI.equals(contactUri)
                            && resolver != null) {
                        // Appending the data directory turns the contact URI into one that lists
                        // all of that contact's data rows across MIME types.
                        final Uri methodsUri = Uri.withAppendedPath(contactUri,
                                Contacts.Data.CONTENT_DIRECTORY);

                        final Cursor c = resolver.query(methodsUri, DATA_PROJECTION, null, null,
                                null);

                        if (c != null) {
                            try {
                                // Each row is dispatched on its MIME type. For names, phones of
                                // one type, organization, note and nickname, a later row
                                // overwrites an earlier one; only emails accumulate.
                                while (c.moveToNext()) {
                                    final String mime = c.getString(
                                            DATA_PROJECTION_MAP.get(Data.MIMETYPE));

                                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                                        item.firstName = c.getString(
                                                DATA_PROJECTION_MAP.get(Data.DATA2));
                                        item.lastName = c.getString(
                                                DATA_PROJECTION_MAP.get(Data.DATA3));
                                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                                        // DATA2 holds the phone type; rows typed other than
                                        // mobile, work or home are dropped.
                                        if (c.getInt(DATA_PROJECTION_MAP.get(Data.DATA2)) ==
                                                Phone.TYPE_MOBILE) {
                                            item.mobilePhone = c.getString(
                                                    DATA_PROJECTION_MAP.get(Data.DATA1));
                                        } else if (c.getInt(DATA_PROJECTION_MAP.get(Data.DATA2)) ==
                                                Phone.TYPE_WORK) {
                                            item.workPhone = c.getString(
                                                    DATA_PROJECTION_MAP.get(Data.DATA1));
                                        } else if (c.getInt(DATA_PROJECTION_MAP.get(Data.DATA2)) ==
                                                Phone.TYPE_HOME) {
                                            item.homePhone = c.getString(
                                                    DATA_PROJECTION_MAP.get(Data.DATA1));
                                        }
                                    } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                                        // Emails are joined with commas: rows a@x and b@y give
                                        // "a@x,b@y", which is split back into separate rows below.
                                        if (item.email == null) {
                                            item.email = c.getString(
                                                    DATA_PROJECTION_MAP.get(Data.DATA1));
                                        } else {
                                            item.email += "," + c.getString(
                                                    DATA_PROJECTION_MAP.get(Data.DATA1));
                                        }
                                    } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                                        // For organization rows, DATA1 is the company and DATA4
                                        // the title.
                                        item.company = c.getString(
                                                DATA_PROJECTION_MAP.get(Data.DATA1));
                                        item.title = c.getString(
                                                DATA_PROJECTION_MAP.get(Data.DATA4));
                                    } else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
                                        item.office = c.getString(
                                                DATA_PROJECTION_MAP.get(Data.DATA1));
                                    } else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                                        item.alias = c.getString(
                                                DATA_PROJECTION_MAP.get(Data.DATA1));
                                    }
                                }
                            } finally {
                                // The finally block closes the cursor even if a read throws.
                                c.close();
                            }
                        }
                    }

                    String emailAddress = item.email;
                    String[] emailAddresses = null;

                    // A null or empty string leaves emailAddresses null, so no email rows are
                    // inserted.
                    if (!TextUtils.isEmpty(emailAddress)) {
                        emailAddresses = emailAddress.split(",");
                    }

                    ArrayList<ContentProviderOperation> operationList =
                            new ArrayList<ContentProviderOperation>();
                    // Operation 0 inserts the raw contact. Every data row below takes its
                    // RAW_CONTACT_ID from this operation's result by back reference, so this
                    // insert must stay first in the list.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.
                            newInsert(RawContacts.CONTENT_URI);
                    if (account != null) {
                        builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
                        builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
                        builder.withValue(RawContacts.DATA_SET, account.dataSet);
                    } else {
                        builder.withValue(RawContacts.ACCOUNT_NAME, null);
                        builder.withValue(RawContacts.ACCOUNT_TYPE, null);
                        builder.withValue(RawContacts.DATA_SET, null);
                    }
                    operationList.add(builder.build());

                    if (item.mobilePhone != null) {
                        builder = ContentProviderOperation
                                .newInsert(Data.CONTENT_URI);
                        // Back reference index 0 resolves, when the batch runs, to the ID returned
                        // by the raw contact insert.
                        builder.withValueBackReference(
                                StructuredName.RAW_CONTACT_ID, 0);
                        builder.withValue(Data.MIMETYPE,
                                Phone.CONTENT_ITEM_TYPE);
                        // Each phone row keeps its source type, so mobile, work and home numbers
                        // stay distinct.
                        builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
                        builder.withValue(Phone.DATA1, item.mobilePhone);
                        builder.withValue(Data.IS_PRIMARY, 1);
                        operationList.add(builder.build());
                    }
                    if (item.workPhone != null) {
                        builder = ContentProviderOperation
                                .newInsert(Data.CONTENT_URI);
                        builder.withValueBackReference(
                                StructuredName.RAW_CONTACT_ID, 0);
                        builder.withValue(Data.MIMETYPE,
                                Phone.CONTENT_ITEM_TYPE);
                        builder.withValue(Phone.TYPE, Phone.TYPE_WORK);
                        builder.withValue(Phone.DATA1, item.workPhone);
                        builder.withValue(Data.IS_PRIMARY, 1);
                        operationList.add(builder.build());
                    }
                    if (item.homePhone != null) {
                        builder = ContentProviderOperation
                                .newInsert(Data.CONTENT_URI);
                        builder.withValueBackReference(
                                StructuredName.RAW_CONTACT_ID, 0);
                        builder.withValue(Data.MIMETYPE,
                                Phone.CONTENT_ITEM_TYPE);
                        builder.withValue(Phone.TYPE, Phone.TYPE_HOME);
                        builder.withValue(Phone.DATA1, item.homePhone);
                        builder.withValue(Data.IS_PRIMARY, 1);
                        operationList.add(builder.build());
                    }
                    // Each comma-separated part becomes its own email row, stored as work type
                    // whatever type the source row had.
                    if ((emailAddress != null) && (emailAddresses != null)) {
                        for (String email : emailAddresses) {
                            builder = ContentProviderOperation
                                    .newInsert(Data.CONTENT_URI);
                            builder.withValueBackReference(
                                    StructuredName.RAW_CONTACT_ID, 0);
                            builder.withValue(Data.MIMETYPE,
                                    Email.CONTENT_ITEM_TYPE);
                            builder.withValue(Email.TYPE, Email.TYPE_WORK);
                            builder.withValue(Email.DATA1, email);
                            operationList.add(builder.build());
                        }
                    }
                    // One name row holds both parts; either one may be null.
                    if ((item.firstName != null) || (item.lastName != null)) {
                        builder = ContentProviderOperation
                                .newInsert(Data.CONTENT_URI);
                        builder.withValueBackReference(
                                StructuredName.RAW_CONTACT_ID, 0);
                        builder.withValue(Data.MIMETYPE,
                                StructuredName.CONTENT_ITEM_TYPE);
                        builder.withValue(StructuredName.GIVEN_NAME,
                                item.firstName);
                        builder.withValue(StructuredName.FAMILY_NAME,
                                item.lastName);
                        operationList.add(builder.build());
                    }
                    // An organization row, typed as work, is written if either the company or the
                    // title was read.
                    if ((item.company != null) || (item.title != null)) {
                        builder = ContentProviderOperation
                                .newInsert(Data.CONTENT_URI);
                        builder.withValueBackReference(
                                StructuredName.RAW_CONTACT_ID, 0);
                        builder.withValue(Data.MIMETYPE,
                                Organization.CONTENT_ITEM_TYPE);
                        builder.withValue(Organization.TYPE,
                                Organization.TYPE_WORK);
                        builder.withValue(Organization.COMPANY, item.company);
                        builder.withValue(Organization.TITLE, item.title);
                        builder.withValue(Data.IS_PRIMARY, 1);
                        operationList.add(builder.build());
                    }
                    // The office field carries the text copied from the source note row.
                    if (item.office != null) {
                        builder = ContentProviderOperation
                                .newInsert(Data.CONTENT_URI);
                        builder.withValueBackReference(
                                StructuredName.RAW_CONTACT_ID, 0);
                        builder.withValue(Data.MIMETYPE,
                                Note.CONTENT_ITEM_TYPE);
                        builder.withValue(Note.DATA1, item.office);
                        builder.withValue(Data.IS_PRIMARY, 1);
                        operationList.add(builder.build());
                    }
                    // The nickname row copies the last nickname row read from the source.
                    if (item.alias != null) {
                        builder = ContentProviderOperation
                                .newInsert(Data.CONTENT_URI);
                        builder.withValueBackReference(
                                StructuredName.RAW_CONTACT_ID, 0);
                        builder.withValue(Data.MIMETYPE,
                                Nickname.CONTENT_ITEM_TYPE);
                        builder.withValue(Nickname.DATA1, item.alias);
                        builder.withValue(Data.IS_PRIMARY, 1);
                        operationList.add(builder.build());
                    }

                    // All operations go to the contacts provider in one batch.
                    try {
                        final ContentProviderResult[] res = resolver.applyBatch(
                                ContactsContract.AUTHORITY, operationList);
                        // Toasts and finish must run on the UI thread, and this code runs on the
                        // worker thread.
                        target.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (res != null) {
                                    Toast.makeText(target, R.string.gal_contactAddedToast,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(target, R.string.gal_contactNotAddedToast,
                                            Toast.LENGTH_SHORT).show();
                                }
                                target.finish();
                            }
                        });
                    } catch (RemoteException e) {
                        // On either exception only the error is logged; no toast is shown and
                        // finish is not called from here.
                        Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
                    } catch (OperationApplicationException e) {
                        Log.e(TAG, String.format("%s: %s", e.toString(), e.getMessage()));
                    }
                }
            }).start();
        }
    }

    /**
     * Holds the fields read from the source contact between the query and the batch build. Each
     * field is null until a matching row sets it, email may hold several comma-joined addresses,
     * and office carries note text.
     */
    private static final class GalContactItem {

        private String firstName;
        private String lastName;
        private String company;
        private String title;
        private String office;
        private String alias;
        private String email;
        private String workPhone;
        private String homePhone;
        private String mobilePhone;
    }
}
