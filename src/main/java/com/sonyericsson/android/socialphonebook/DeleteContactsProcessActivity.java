/*
 * Deletes a given set of contact IDs in the background while a cancellable progress dialog counts
 * them, then reports the outcome and finishes. onCreate reads the IDs from the EXTRA_CHECKE_IDS
 * long array and starts DeleteTask at once. The task works in batches of DELETE_AT_ONCE: SIM
 * contacts are first removed through the ADN provider, and only those removed there join the
 * regular delete done by DeleteContactHelper. The cancel button, a dialog dismiss and onDestroy
 * all write mDeletionResult. The background loop checks it before every contact and every SIM
 * delete.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.model.AdnAccountType;
import com.sonyericsson.android.socialphonebook.model.AdnContactsCollector;
import com.sonyericsson.android.socialphonebook.model.DeleteContactHelper;
import com.sonyericsson.android.socialphonebook.util.SpbLog;
import com.sonyericsson.android.socialphonebook.util.WeakAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Facade Activity for contact deleting process
 *
 * When the delete contact confirmation dialog finishes, this activity is started
 * to delete the contacts in the background while showing the progress.
 */
public class DeleteContactsProcessActivity extends Activity {

    /* Private Tag */
    private static final String TAG = "DeleteContactsProcessActivity";

    static final int CONTACT_ID_COLUMN_INDEX = 1;
    static final int ACCOUNT_TYPE_COLUMN_INDEX = 2;

    /**
     * Task to delete the contact in background
     */
    private DeleteTask mDeleteTask;

    /*
     * Chosen Contact IDs
     */
    private long[] mCheckedIds;

    /*
     * number indicates for bulk deleting
     */
    private static final int DELETE_AT_ONCE = 20;

    /**
     * Pause in milliseconds after each batch.
     */
    private static final int DELETE_INTERVAL = 50;

    /**
     * Indicate no error found for deletion.
     */
    private static final int ERR_NONE = 0;

    /**
     * Indicate the request or the processing is cancelled
     */
    private static final int ERR_CANCEL = 1;

    /**
     * Indicate an unknown error occured
     */
    private static final int ERR_UNKNOWN = 2;

    /**
     * Indicate the processing is cancelled because the activity is destroyed
     */
    private static final int ERR_CANCEL_BY_ACTIVITY = 3;

    @Override
    protected final void onCreate(Bundle aSavedInstanceState) {
        SpbLog.begin(TAG);
        super.onCreate(aSavedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mCheckedIds = intent.getLongArrayExtra(
                    DeleteContactsActivity.EXTRA_CHECKE_IDS);
        }
        // DeleteTask's constructor reads mCheckedIds, so the task is created only after the extra
        // has been read above.
        deleteContacts();
        SpbLog.end(TAG);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Marks the task as cancelled by the activity, so the background loop stops and
        // onPostExecute does not finish the activity a second time.
        if (mDeleteTask != null) {
            mDeleteTask.cancelDelete();
        }
    }

    private void deleteContacts() {
        mDeleteTask = new DeleteTask(this);
        mDeleteTask.execute();
    }

    private static class DeleteTask extends
            WeakAsyncTask<Void, Integer, Void, DeleteContactsProcessActivity> {

        /**
         * Distinct IDs only: duplicates in the incoming array count once, and deletion follows the
         * set's iteration order, not the selection order.
         */
        private final Set<Long> mAllContactIdsToDelete;
        private final int mTotalCountContactsToDelete;
        /**
         * Counts contacts passed to the regular delete; onPostExecute compares it with the total
         * to report how many were left.
         */
        private int mDeletedCount;
        private ProgressDialog mProgress = null;
        /**
         * Volatile because the dialog listeners and cancelDelete write it while doInBackground
         * reads it on the background thread.
         */
        private volatile int mDeletionResult;

        public DeleteTask(DeleteContactsProcessActivity aTarget) {
            super(aTarget);
            mAllContactIdsToDelete = getContactIdsToDelete(aTarget.mCheckedIds);
            mTotalCountContactsToDelete = mAllContactIdsToDelete.size();
        }

        @Override
        protected void onPreExecute(DeleteContactsProcessActivity aTarget) {
            mProgress = new ProgressDialog(aTarget);
            mProgress.setMax(mTotalCountContactsToDelete);
            mProgress.setTitle(R.string.deleteConfirmation_title);
            mProgress.setProgressNumberFormat(
                    aTarget.getString(R.string.progress_format));
            mProgress.setMessage(aTarget.getResources()
                    .getQuantityText(R.plurals
                            .spb_strings_delete_progress_deleting_contacts_txt,
                            mTotalCountContactsToDelete));
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setCancelable(true);
            mProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
                    aTarget.getString(R.string.spb_strings_gen_cancel_txt),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SpbLog.d(TAG, "Progress aborted");
                            // The dialog dismisses after this click, and the dismiss listener
                            // keeps this value because it is no longer ERR_NONE.
                            mDeletionResult = ERR_CANCEL;
                        }
                    });

            mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SpbLog.d(TAG, "Progress aborted");
                    // Only replaces ERR_NONE, so ERR_CANCEL_BY_ACTIVITY from cancelDelete or
                    // ERR_UNKNOWN from the loop survives the dismiss; a back-key cancel ends here
                    // as ERR_CANCEL.
                    if (mDeletionResult == ERR_NONE) {
                        mDeletionResult = ERR_CANCEL;
                    }
                }
            });

            mProgress.setIcon(android.R.drawable.ic_dialog_info);
            // Reset before the dialog shows, so any listener that fires later starts from
            // ERR_NONE.
            mDeletionResult = ERR_NONE;
            mProgress.show();
        }

        @Override
        protected Void doInBackground(DeleteContactsProcessActivity aTarget,
                Void... aParams) {

            System.currentTimeMillis();

            DeleteContactHelper deleteHandler = new DeleteContactHelper(
                    aTarget);
            ArrayList<Long> contactIds = new ArrayList<Long>(DELETE_AT_ONCE);
            ArrayList<Long> adnContactIds =
                    new ArrayList<Long>(DELETE_AT_ONCE);
            String[] readeadOnlyAccountTypes =
                    deleteHandler.getReadOnlyAccountTypes();
            ContentResolver cr = aTarget.getContentResolver();

            // Counts IDs taken from the set so the last, possibly short, batch can be detected.
            int i = 0;
            int totalSize = mAllContactIdsToDelete.size();

            for (Long id : mAllContactIdsToDelete) {
                // check thread interruption first
                i++;
                // Checked before each ID; stops when the activity is finishing, the user
                // cancelled, or an earlier batch failed.
                if (isDeleteInterrupted(aTarget)) {
                    // break out of the enclosing 'for' loop()
                    break;
                }

                contactIds.add(id);
                // A batch is flushed at DELETE_AT_ONCE IDs or at the final ID: 45 IDs give batches
                // of 20, 20 and 5.
                if (contactIds.size() < DELETE_AT_ONCE && i != totalSize) {
                    continue;
                }

                try {

                    // since ADN contacts have to be deleted using 
                    // ADN Provider, create a temporary list to hold 
                    // all ADN contact IDs.

                    // Collect ADN contact IDs
                    adnContactIds.clear();
                    for (Long contactId : contactIds) {
                        if (AdnContactsCollector
                            .isSimAccountContact(contactId)) {
                            adnContactIds.add(contactId);
                        }
                    }
                    // remove from normal delete list
                    contactIds.removeAll(adnContactIds);

                    // perform ADN delete
                    for (Long adnContactId : adnContactIds) {
                        // A cancel in the middle of a batch skips the remaining SIM contacts, but
                        // those already removed from the ADN provider still get the regular delete
                        // below.
                        if (isDeleteInterrupted(aTarget)) {
                            break;
                        }

                        String index =
                                AdnContactsCollector
                                        .getContactSourceId(adnContactId);

                        int result = 
                                cr.delete(
                                    AdnAccountType.ADN_URI, 
                                    "index=" + index, null);
                        // A SIM contact whose ADN delete does not return 1 is never deleted
                        // normally and adds to the undeleted count.
                        if (result == 1) {
                            // result == 1 identifies success of ADN delete
                            // hence add to regular deletion list
                            contactIds.add(adnContactId);
                        }
                    }

                    // perform regular deletes
                    deleteHandler.deleteMultiple(contactIds,
                            readeadOnlyAccountTypes);

                    // increment deletions
                    mDeletedCount += contactIds.size();

                    publishProgress(contactIds.size());

                    // short pause between batches
                    Thread.sleep(DELETE_INTERVAL);
                } catch (Exception e) {
                    // Any failure stops further batches, since isDeleteInterrupted treats
                    // ERR_UNKNOWN as a stop; a batch that fails before being counted adds to the
                    // undeleted total.
                    mDeletionResult = ERR_UNKNOWN;
                    SpbLog.d(TAG, "delete error", e);
                }
                // Cleared on every pass, including after a failure, so IDs never carry over into
                // the next batch.
                contactIds.clear();
            }
            return null;
        }

        /**
         * Boxes each ID into a HashSet: input {5, 5, 8} gives a planned total of two contacts.
         */
        private Set<Long> getContactIdsToDelete(long[] aDeleteIds) {
            HashSet<Long> contactIds = new HashSet<Long>(aDeleteIds.length);
            for (long deleteId : aDeleteIds) {
                Long id = deleteId;
                contactIds.add(id);
            }
            return contactIds;
        }

        @Override
        protected void onProgressUpdate(Integer... aValues) {
            SpbLog.d(TAG, "onProgressUpdate: " + aValues[0]);
            // Progress is dropped once the target is gone or finishing, so a dialog of a closing
            // activity is not touched.
            final DeleteContactsProcessActivity activity = mTarget.get();
            if (activity != null && !activity.isFinishing()) {
                mProgress.incrementProgressBy(aValues[0]);
            }
        }

        @Override
        protected void onPostExecute(DeleteContactsProcessActivity aTarget,
                Void aResult) {
            // A finishing activity gets no toast, no dialog and no second finish.
            if (aTarget.isFinishing()) {
                // ignore if this activity is not alive
                return;
            }
            // Exceptions from dismissing the progress dialog are ignored so the result is still
            // reported.
            try {
                mProgress.dismiss();
            } catch (Exception e) {
            }
            CharSequence toastStr = null;
            // 45 distinct IDs with 2 failed SIM deletes give 43 deleted and a toast naming 2
            // contacts that could not be deleted.
            final int unDeletedContactCount =
                    mTotalCountContactsToDelete - mDeletedCount;
            if (mDeletionResult == ERR_NONE) {
                if (unDeletedContactCount == 0) {
                    // All contacts successfully deleted
                    toastStr =
                            aTarget
                                    .getResources()
                                    .getQuantityText(
                                            R.plurals.spb_strings_delete_contact_deleted_txt,
                                            mDeletedCount);
                } else {
                    // Some contacts were not deleted
                    toastStr =
                            aTarget
                                    .getResources()
                                    .getQuantityString(
                                            R.plurals.
                                                spb_strings_unable_to_delete_contact_format,
                                            unDeletedContactCount,
                                            Integer.valueOf(
                                                unDeletedContactCount));
                }

                Toast.makeText(aTarget, toastStr, Toast.LENGTH_SHORT).show();
            } else if (mDeletionResult == ERR_UNKNOWN) {
                // The error dialog reports the undeleted count, and the activity finishes only
                // when this dialog is dismissed. ERR_CANCEL shows no message and finishes below.
                new AlertDialog.Builder(aTarget)
                        .setTitle(R.string.spb_strings_gen_error_txt)
                        .setMessage(
                                aTarget.getResources().getQuantityText(
                                        R.plurals.
                                            spb_strings_delete_deleting_failed_txt,
                                        unDeletedContactCount))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                R.string.spb_strings_gen_ok_txt, null).show()
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                aTarget.finish();
                            }
                        });
            }
            // ERR_CANCEL_BY_ACTIVITY means onDestroy already ran, so finish is skipped.
            // ERR_UNKNOWN finishes when the error dialog is dismissed.
            if (mDeletionResult != ERR_CANCEL_BY_ACTIVITY
                    && mDeletionResult != ERR_UNKNOWN) {
                aTarget.finish();
            }
        }

        private boolean isDeleteInterrupted(
                DeleteContactsProcessActivity aTarget) {
            // Any result other than ERR_NONE stops the work, so ERR_UNKNOWN from one batch also
            // halts the remaining ones.
            return aTarget.isFinishing() || mDeletionResult != ERR_NONE;
        }

        public void cancelDelete() {
            // Does nothing until onPreExecute has created the dialog. The value is set before
            // dismissing so the dismiss listener keeps it.
            if (mProgress != null) {
                mDeletionResult = ERR_CANCEL_BY_ACTIVITY;
                mProgress.dismiss();
            }
        }

    }
}
