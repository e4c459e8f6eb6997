/*
 * Receives a single vCard passed in by an intent and starts importing it into the contacts store.
 * onCreate first checks the URI scheme, then free internal storage. It then either calls
 * importOneVCardFromBT directly, leaves the call to BtAccountSelectedListener once the user picks
 * an account, or shows an error alert. Saved instance state always marks the activity as killed,
 * so a recreated instance finishes at once instead of repeating the import. onDestroy sets the
 * cancel flag, releases any held wake lock and dismisses the progress and alert dialogs.
 */
package com.sonyericsson.android.socialphonebook;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import com.sonyericsson.android.socialphonebook.model.AccountTypeManager;
import com.sonyericsson.android.socialphonebook.util.AccountSelectionUtil;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceiveVcardActivity extends ImportVCardActivity {
    private static final String TAG = "ReceiveVcardActivity";

    protected ProgressDialog mProgressDialog = null;
    protected AlertDialog mAlertDialog = null;
    protected Handler mHandler = new Handler();
    /**
     * Volatile so that the write made by importCancel is visible to any other thread that reads
     * the flag.
     */
    protected volatile boolean mCanceled = false;
    protected volatile boolean mAlertFlg = false;
    /**
     * The accepted data URI, kept in a field so BtAccountSelectedListener can use it after the
     * account dialog closes.
     */
    protected Uri mSelectedFileUri;

    /**
     * String key for save InstanceState. get "KEY_STATE_KILL_PROCESS" in
     * savedInstanceState
     */
    public static final String KEY_STATE_KILL_PROCESS = "state_kill_process";

    protected static final String SEND_PACKAGE = "com.sonyericsson.android.btoppservice";
    /**
     * Percentage of total internal storage below which getMemoryStatus reports memory as full;
     * PROBABILITY is the divisor that turns total bytes into one percent.
     */
    private static final int MEMORY_FULL_JUDGE_PERCENT = 10;
    protected static final String DELETE_FILE_PATH = "file_path_array";
    protected static final String DISPLAY_STRING = "display_string";
    protected static final String VCARD_FILE_PATH = "vcard_file_path";
    private static final long PROBABILITY = 100;

    /**
     * Static, so one listener is shared by every instance of this activity; it is handed each
     * account chooser and each error alert as it is shown.
     */
    private static RececiveVcardDialogListener mDialogListener;
    public interface RececiveVcardDialogListener {
        void onDialogCreated(Dialog dialog);
    }

    protected PowerManager.WakeLock mWakeLock;

    @Override
    protected final void onCreate(Bundle icicle) {
        logD("ReceiveVcardActivity", "onCreate", "start");
        super.onCreate(icicle);

        // A true result means the activity was restored from saved state and has already been
        // finished, so nothing else runs.
        if (!checkInstanceState(icicle)) {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            // Only file, content and android.resource URIs are accepted; a null URI or any other
            // scheme goes to the import-failed alert.
            if (uri != null && (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                    || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()))) {
                mSelectedFileUri = uri;
                if (getMemoryStatus()) {
                    SpbLog.d(TAG, "importOneVCardFromBT [" + mSelectedFileUri + "]");
                    // Let the user pick the account when more than one is writable.

                    AccountTypeManager sources = AccountTypeManager.getInstance(this);
                    // Copied into a new list so the size check and the chooser index both refer to
                    // the same snapshot of writable accounts.
                    List<Account> accountList = new ArrayList<Account>(sources.getAccounts(true));
                    int n = accountList.size();
                    if (n > 1) {
                        AccountSelectionUtil.AccountSelectedListener listener =
                                new BtAccountSelectedListener(this, accountList);
                        Dialog dialog = AccountSelectionUtil.getSelectAccountDialog(this,
                                0, listener);
                        dialog.show();
                        if (mDialogListener != null) {
                            mDialogListener.onDialogCreated(dialog);
                        }
                    } else {
                        // With exactly one writable account it is used without asking; with none,
                        // the import starts with a null account.
                        Account account = n == 1 ? accountList.get(0) : null;
                        importOneVCardFromBT(uri, account);
                    }
                } else {
                    Log.e(TAG, "onCreate() System Memory Full");
                    showAlertDialog(R.string.spb_strings_import_error_sd_card_memory_full_txt);
                }
            } else {
                SpbLog.e(TAG, "unsupported URI " + uri);
                showAlertDialog(R.string.spb_strings_import_error_import_failed_txt);
            }
        }
    }

    /**
     * Shows an error dialog for the given message resource; mCancelListener serves both the OK
     * button and cancellation, and the dialog is kept in mAlertDialog so clearAlertDialog can
     * dismiss it later.
     */
    private void showAlertDialog(int stringRscId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                getString(R.string.spb_strings_gen_error_txt)).setIcon(
                android.R.drawable.ic_dialog_alert).setMessage(stringRscId).setOnCancelListener(
                mCancelListener).setPositiveButton(R.string.spb_strings_gen_ok_txt, mCancelListener);
        mAlertDialog = builder.show();
        if (mDialogListener != null) {
            mDialogListener.onDialogCreated(mAlertDialog);
        }
    }

    @Override
    protected final void onResume() {
        logD("ReceiveVcardActivity", "onResume", "start");
        super.onResume();
    }

    @Override
    protected final void onDestroy() {
        logD("ReceiveVcardActivity", "onDestroy", "start");

        super.onDestroy();

        // Runs after super.onDestroy: it sets the cancel flag, releases the wake lock and
        // dismisses dialogs so none stays attached to the destroyed activity.
        onImportVcardDestroy();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        logD("ReceiveVcardActivity", "onSaveInstanceState", "start");

        super.onSaveInstanceState(outState);

        // Always written, so checkInstanceState treats any restore of this activity from a bundle
        // as a killed process.
        outState.putBoolean(KEY_STATE_KILL_PROCESS, true);
    }

    /**
     * Check whether this activity is recreate by killing process . If is killed
     * by process, this activity will finish.
     *
     * @param icicle Bundle
     * @return boolean
     */
    protected final boolean checkInstanceState(Bundle icicle) {
        logD("ReceiveVcardActivity", "checkInstanceState", "start");
        // The literal matches KEY_STATE_KILL_PROCESS, the key written in onSaveInstanceState; a
        // null bundle means a fresh start.
        if ((icicle != null) && (icicle.getBoolean("state_kill_process", false) == true)) {
            logD("ReceiveVcardActivity", "checkInstanceState", "Process was killed");
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The function get memory status. Returns false when less than 10% of the
     * internal memory is available.
     *
     * @return true if enough memory is available
     */
    protected boolean getMemoryStatus() {
        logD("ReceiveVcardActivity", "getMemoryStatus", "start.");
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long avaailableBytes = availableBlocks * blockSize;
        // Integer arithmetic: with 1000 blocks of 4096 bytes, one percent is 4096000 / 100 = 40960
        // bytes and the threshold is 409600. So 99 free blocks (405504 bytes) returns false, and
        // 100 free blocks returns true because the comparison is strict.
        long onePercentMemory = stat.getBlockCount() * blockSize / PROBABILITY;
        if (avaailableBytes < (MEMORY_FULL_JUDGE_PERCENT * onePercentMemory)) {
            SpbLog.e(TAG, "getMemoryStatus() memory is less than 10%.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancels the import process and releases the wake lock and dialogs.
     */
    protected final void onImportVcardDestroy() {
        // Each step checks its own state first, so this can run when no import, wake lock or
        // dialog exists.
        importCancel();

        wakeLockRelease();

        clearProgressDialog();
        clearAlertDialog();
    }

    /**
     * The function judge the progressDialog and cancel it.
     */
    protected final void clearProgressDialog() {
        logD("ReceiveVcardActivity", "clearProgressDialog", "start.");
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The function judge the alertDialog and cancel it.
     */
    protected final void clearAlertDialog() {
        logD("ReceiveVcardActivity", "clearAlertDialog", "start.");
        if ((mAlertDialog != null) && (mAlertDialog.isShowing())) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * The function set the mCanceled to import cancel.
     */
    protected final void importCancel() {
        logD("ReceiveVcardActivity", "importCancel", "start.");
        mCanceled  = true;
    }

    /**
     * The function judge the wakelock and release resource.
     */
    protected final void wakeLockRelease() {
        logD("ReceiveVcardActivity", "wakeLockRelease", "start.");
        // isHeld prevents releasing a lock that was never acquired or is already released, which
        // throws for a reference-counted wake lock.
        if ((mWakeLock != null) && (mWakeLock.isHeld())) {
            mWakeLock.release();
        }
    }

    protected final void logD(String tag, String state, String message) {
    }

    public class BtAccountSelectedListener extends AccountSelectionUtil.AccountSelectedListener {

        public BtAccountSelectedListener(Context context, List<Account> accountList) {
            super(context, accountList, 0);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // which is the position of the tapped row in the account list given to the
            // constructor; the stored URI is imported into that account.
            importOneVCardFromBT(mSelectedFileUri, mAccountList.get(which));
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            // Cancelling the chooser ends the activity without importing anything.
            ReceiveVcardActivity.this.finish();
        }
    }

    /**
     * Registers the listener that onCreate and showAlertDialog notify for each dialog they show,
     * replacing any earlier one.
     */
    public static void setDialogListener(RececiveVcardDialogListener listener) {
        mDialogListener = listener;
    }

    /**
     * Clears the shared listener so later dialogs are not reported.
     */
    public static void removeDialogListener(RececiveVcardDialogListener listener) {
        mDialogListener = null;
    }
}
