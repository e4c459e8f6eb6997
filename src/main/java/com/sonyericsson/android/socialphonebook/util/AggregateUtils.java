package com.sonyericsson.android.socialphonebook.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.ContactsListActivity;
import com.sonyericsson.android.socialphonebook.ContactsUtils;
import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.ui.EditContactActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Utility class to provide calling methods for aggregate contacts functions*/
public class AggregateUtils {

    private static final String TAG = "AggregateUtils";

    /**
     * Limit on raw contacts per contact. joinAggregate rejects a combined total above 15, while
     * checkContactSizeAndShowErrorDialog accepts a single contact only below 15.
     */
    private static final long MAX_CONTACT_SIZE = 15L;

    /**
     * Perform actual persisting of multiple raw contacts into one group. Because this does
     * real persisting, do not call from UI thread.
     * @param contentResolver */
    public static long[] joinAggregate(ContentResolver contentResolver, long contactId1,
            long contactId2) throws RemoteException, OperationApplicationException,
            TooManyLinkException {
        // Accumulate all the raw contacts that should be aggregated together
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
                BaseColumns._ID
        }, RawContacts.CONTACT_ID + "=" + contactId1 + " OR " + RawContacts.CONTACT_ID + "="
                + contactId2, null, null);

        // With a null cursor this stays empty: no operations are built, an empty batch is applied
        // and an empty array is returned.
        long[] rawContactIds = new long[] {};
        if (cursor != null) {
            try {
                // Checked before any id is read; the finally block still closes the cursor when
                // this throws.
                if (cursor.getCount() > MAX_CONTACT_SIZE) {
                    throw new TooManyLinkException();
                }
                rawContactIds = new long[cursor.getCount()];
                for (int i = 0; i < rawContactIds.length; i++) {
                    // The result of moveToNext is not checked; the loop relies on getCount
                    // matching the rows the cursor can walk.
                    cursor.moveToNext();
                    rawContactIds[i] = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        // For every possible pair of raw contacts, create an aggregation
        // exception that suggests the contacts should be aggregated
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // Every ordered pair gets its own exception, so n raw contacts give n*(n-1) operations.
        // For example, 3 ids give 6, and the maximum of 15 gives 210.
        for (int i = 0; i < rawContactIds.length; i++) {
            for (int j = 0; j < rawContactIds.length; j++) {
                if (i != j) {
                    buildJoinContactDiff(operationList, rawContactIds[i], rawContactIds[j]);
                }
            }
        }

        // Now apply all aggregation exceptions to get everything suggested together
        contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        // Ids come back in cursor order; PersistTask uses the first one to locate the joined
        // contact.
        return rawContactIds;
    }

    /**
     * Build a {@link ContentProviderOperation} that will tell the contacts
     * provider that these two raw contacts should be kept together in one
     * aggregated contact.
     */
    private static void buildJoinContactDiff(ArrayList<ContentProviderOperation> operationList,
            long rawContactId1, long rawContactId2) {
        // The provider takes aggregation exceptions as updates keyed by the two raw contact ids,
        // not as inserts.
        Builder builder = ContentProviderOperation
                .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
        builder.withValue(ContactsContract.AggregationExceptions.TYPE,
                ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
        builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
        builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
        operationList.add(builder.build());
    }

    /**
     * Show new the new contact created by joining two contacts as a dialog.
     * @param activity
     * @param rawContactId
     */
    public static void showNewContact(final Activity activity, final long rawContactId) {
        // Runs however the dialog closes, so the completion toast shows whether OK is pressed or
        // the dialog is dismissed another way.
        DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Toast.makeText(activity, R.string.spb_strings_link_completed_txt,
                        Toast.LENGTH_SHORT).show();
            }
        };
        // Queries the provider on the calling thread; PersistTask calls this from onPostExecute.
        ContactNameAndPhoto contact = getContactNameAndPhoto(activity, rawContactId);

        // A finishing activity can no longer host a dialog, so nothing is shown and no link state
        // is set.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.spb_strings_gen_link_contact_txt))
                .setView(buildContent(activity, contact.contactName, contact.photo));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the link state set after show() and hands the editor a lookup URI for the
                // joined contact.
                if (activity instanceof EditContactActivity) {
                    Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                            rawContactId);
                    Uri contactUri = RawContacts.getContactLookupUri(activity.getContentResolver(),
                            rawContactUri);
                    final EditContactActivity activityCheck = (EditContactActivity)activity;
                    activityCheck.setLinkState(false, -1);
                    activityCheck.onSaveCompleted(true, 0, contactUri);
                }

                // The list must reload because two contacts have become one.
                if (activity instanceof ContactsListActivity) {
                    final ContactsListActivity activtiyCheck = (ContactsListActivity)activity;
                    activtiyCheck.forceUpdateContent();
                }
            }
        });

        AlertDialog alertDlg = builder.create();
        alertDlg.setOnDismissListener(onDismiss);
        // Registered with the activity before show() so the activity can manage it.
        startManageDialogResource(activity, alertDlg);
        alertDlg.show();
        // Marked as linked only after the dialog is shown; pressing OK resets this to false and
        // -1.
        if (activity instanceof EditContactActivity) {
            ((EditContactActivity)activity).setLinkState(true, rawContactId);
        }
    }

    /**
     * Show error dialog for aggregated contact with a message specified.
     * @param activity
     * @param messageId
     */
    public static void showErrorDialog(Activity activity, int messageId) {
        // A finishing activity cannot show a dialog, so the error is dropped.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog alertDlg = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.spb_strings_gen_error_txt))
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        startManageDialogResource(activity, alertDlg);
        alertDlg.show();
    }

    /**
     * Get name and photo of a target raw contact by its id.
     * @param activity
     * @param rawContactId
     * @return
     */
    public static ContactNameAndPhoto getContactNameAndPhoto(Activity activity, long rawContactId) {

        ContactNameAndPhoto result = new ContactNameAndPhoto();
        ContentResolver resolver = activity.getContentResolver();

        // Resolved from the raw contact because joining can give it a different aggregate contact
        // id.
        long contactId = ContactsUtils.queryForContactId(resolver, rawContactId);
        result.contactId = contactId;
        Cursor cursor = null;
        try {
            cursor = resolver.query(Contacts.CONTENT_URI, new String[] {
                    Contacts.DISPLAY_NAME, Contacts.PHOTO_ID
            }, Contacts._ID + "=" + contactId, null, null);

            // If no row matches, contactName stays null and photo stays null.
            if (cursor != null && cursor.moveToFirst()) {
                result.contactName = cursor.getString(0);
                long photoId = cursor.getLong(1);
                // A photo id of 0 means no photo; photo stays null and buildContent leaves the
                // layout's own icon.
                if (photoId != 0) {
                    result.photo = ContactsUtils.loadContactPhoto(
                            activity.getApplicationContext(), photoId, null);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Build content view for aggregated contacts dialog.
     * @param activity
     * @param contactNmae
     * @param photo
     * @return
     */
    private static View buildContent(Activity activity, String contactNmae, Bitmap photo) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.aggregated_contact_dialog, null);
        TextView text = (TextView)v.findViewById(R.id.txt_aggregated_contact_name);
        text.setText(contactNmae);

        if (photo != null) {
            ImageView image = (ImageView)v.findViewById(R.id.aggregated_contact_icon);
            image.setImageBitmap(photo);
        }

        return v;
    }

    /**
     * Persist the aggregation in the background
     * @param activity the the activity instance to track
     * @param contactId1
     * @param contactId2
     */
    public static void joinAggregateInBackground(Activity activity, long contactId1,
            long contactId2) {
        PersistTask task = new PersistTask(activity);
        // Order matters: the two ids arrive as params[0] and params[1] in doInBackground.
        task.execute(contactId1, contactId2);
    }

    /**
     * Tell given Activity to manage this dialog resource
     */
    public static void startManageDialogResource(Activity activity, Dialog dialog) {
        // Other activity types do not track the dialog.
        if (activity instanceof EditContactActivity) {
            final EditContactActivity act = (EditContactActivity)activity;
            act.startManagingDialog(dialog);
        } else if (activity instanceof ContactsListActivity) {
            final ContactsListActivity list = (ContactsListActivity)activity;
            list.addManagedDialogResource(dialog);
        }
    }

    /**
     * Check that the given contact can take more raw contacts, and show an
     * error dialog if it cannot.
     * @param activity The activity related to contact operations.
     * @param contactId The id of the contact to be aggregated.
     * @return true only if the specified contact does not exceed the max size.
     */
    public static boolean checkContactSizeAndShowErrorDialog(Activity activity, long contactId) {
        ContentResolver contentResolver = activity.getContentResolver();

        // Count the raw contacts of the contact
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
                BaseColumns._ID
        }, RawContacts.CONTACT_ID + "=" + contactId, null, null);

        // A null cursor counts as "cannot take more" but shows no dialog.
        if (cursor == null) {
            return false;
        }
        int count = cursor.getCount();
        cursor.close();
        // A contact already holding 15 raw contacts is refused here.
        if (count < MAX_CONTACT_SIZE) {
            return true;
        }
        showErrorDialog(activity, R.string.spb_strings_link_contact_error_too_many_link_txt);
        return false;
    }

    /**
     * Background task for persisting edited {@link EditContactActivity}
     * aggregated contacts. Shows a progress dialog while working, and potentially
     * shows an error dialog if there is trouble persisting.
     */
    public static class PersistTask extends WeakAsyncTask<Long, Void, Integer, Activity> {
        /**
         * Results of -1 and below are failures that onPostExecute maps to an error message; 0
         * shows nothing.
         */
        private static final int RESULT_UNCHANGED = 0;

        private static final int RESULT_SUCCESS = 1;

        private static final int RESULT_FAILURE_GENERAL = -1;
        private static final int RESULT_FAILURE_LINKERROR = -3;
        private static final int RESULT_FAILURE_TOOMANYLINK = -4;
        private static final int RESULT_FAILURE_DISKFULL = -2;

        /**
         * Only OperationApplicationException leads to another attempt; every other caught failure
         * stops at once.
         */
        private static final int PERSIST_TRIES = 3;

        /**
         * Held weakly so the task does not keep the dialog alive after the activity goes away.
         */
        private WeakReference<ProgressDialog> mProgress;

        /**
         * Stays -1 unless a join succeeds.
         */
        private long mRawContactId = -1;

        public PersistTask(Activity target) {
            super(target);
        }

        @Override
        protected void onPreExecute(Activity target) {
            // Show a progress dialog if this is going to take a while.
            final ProgressDialog progress = ProgressDialog.show(target, null, target
                    .getText(R.string.savingContact));
            AggregateUtils.startManageDialogResource(target, progress);
            mProgress = new WeakReference<ProgressDialog>(progress);

            // Start an empty service while the task runs.
            final Context context = target;
            // Started for the task's lifetime and stopped in onPostExecute; the two calls must
            // stay paired.
            final Intent serviceIntent = new Intent(context, EmptyService.class);
            context.startService(serviceIntent);
        }

        @Override
        protected Integer doInBackground(Activity target, Long... params) {
            final Context context = target;
            ContentResolver resolver = context.getContentResolver();
            // Trying to persist the edited contact data

            int tries = 0;
            Integer result = RESULT_FAILURE_GENERAL;
            // The post-increment gives attempts at tries 0, 1 and 2, so three in total.
            while (tries++ < PERSIST_TRIES) {
                try {
                    long[] rawContactId = AggregateUtils.joinAggregate(resolver, params[0],
                            params[1]);

                    if (rawContactId.length == 0) {
                        result = RESULT_FAILURE_GENERAL;
                        break;
                    }
                    result = RESULT_SUCCESS;
                    mRawContactId = rawContactId[0];
                    break;
                } catch (RemoteException e) {
                    SpbLog.e(TAG, "Problem persisting contacts aggregation.", e);
                    result = RESULT_FAILURE_LINKERROR;
                    break;
                } catch (OperationApplicationException e) {
                    // Version consistency failed, re-parent change and try
                    // again
                    SpbLog.w(TAG, "Version consistency failed, re-parenting: " + e.toString());
                    // No break here, so the loop retries; if all three attempts fail, this stays
                    // the result.
                    result = RESULT_FAILURE_LINKERROR;
                } catch (TooManyLinkException e) {
                    result = RESULT_FAILURE_TOOMANYLINK;
                    break;
                } catch (SQLiteFullException e) {
                    SpbLog.w(TAG, "sql disk full: " + e.toString());
                    result = RESULT_FAILURE_DISKFULL;
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Activity target, Integer result) {
            // Report success if our previous call didn't cause trouble
            final Context context = target;
            // May be null if the dialog has already been collected.
            final ProgressDialog progress = mProgress.get();
            if (result == RESULT_SUCCESS) {
                AggregateUtils.showNewContact(target, mRawContactId);
            } else if (result <= RESULT_FAILURE_GENERAL) {
                int resId = -1;
                switch (result) {
                    case RESULT_FAILURE_TOOMANYLINK:
                        resId = R.string.spb_strings_link_contact_error_too_many_link_txt;
                        break;
                    case RESULT_FAILURE_LINKERROR:
                        resId = R.string.spb_strings_link_contact_error_link_txt;
                        break;
                    case RESULT_FAILURE_DISKFULL:
                        resId = R.string.spb_strings_link_contact_error_memory_full_txt;
                        break;
                    case RESULT_FAILURE_GENERAL:
                    default:
                        resId = R.string.spb_strings_gen_error_unknown_error_txt;
                        break;
                }
                AggregateUtils.showErrorDialog(target, resId);
            }

            // Dismiss the progress dialog, if present
            if (progress != null && progress.isShowing() && !target.isFinishing()) {
                progress.dismiss();
            }

            // Stop the empty service
            final Intent serviceIntent = new Intent(context, EmptyService.class);
            context.stopService(serviceIntent);
        }
    }

    /**
     * Aggregate contacts data class.
     */
    public static class ContactNameAndPhoto {
        public long contactId;

        public String contactName;

        public Bitmap photo;
    }

    public static class TooManyLinkException extends Exception {

        @Override
        public String toString() {
            // Includes the limit so logs show which bound was hit.
            return "Max number raw contact of a contact:" + MAX_CONTACT_SIZE;
        }
    }
}
