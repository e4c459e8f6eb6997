/*
 * Exports the contacts passed in the launching intent's extras to the SIM, after the user picks
 * whether to add them to or replace the SIM's current contacts. Either choice creates a
 * SimExportThread, queries the SIM contacts through an AsyncQueryHandler, and starts the thread
 * with the resulting cursor. Replace first asks for confirmation and shows a reminder dialog while
 * old contacts are cleared. The thread reports back through the listener methods, which route to
 * the UI thread through two Handlers and end in a toast or an error dialog. Any recreation from
 * saved state simply finishes, so an export never resumes.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** Display SIM Export Dialog. */
public class SimExportActivity extends Activity implements SimExportThread.SimExportThreadListener,
        DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {
    /** Debug misc.*/
    protected static final boolean DBG = false;
    /** Tag.*/
    protected static final String TAG = "SimExportActivity";
    /** Key for state. */
    public static final String KEY_STATE_KILL_PROCESS = "state_KILL_process";
    /** "Add". */
    private static final int PROCESS_ADD = 0;
    /** "Replace". */
    private static final int PROCESS_REPLACE = 1;
    /** Fininish clear old contacts. */
    private static final int SIM_EXPORT_FINISH_CLEAR = 1;
    /** Increment export progress. */
    private static final int SIM_EXPORT_INCREMENT = 2;
    /** Dialog - sim clear reminder. */
    private static final int DIALOG_SIM_CLEAR_REMINDER = 0;
    /**
     * Its onQueryComplete hands the SIM cursor to mThread and starts it, so mThread must be
     * created before startQuery is issued.
     */
    private QueryHandler mQueryHandler;
    private ProgressDialog mProgressDialog;
    private AlertDialog.Builder mErrDialogBuilder;
    private AlertDialog.Builder mConfimDialogBuilder;
    /**
     * Kept only so onDestroy can close the cursor that was given to the export thread.
     */
    private Cursor mSimCursor = null;
    /**
     * Set by cancel, click and destroy; once true, mQueryfinished just finishes instead of
     * reporting a result.
     */
    private boolean mCanceled = false;
    /**
     * Written by exportFinished and read later by mQueryfinished on the UI thread: 0 failed, 1 all
     * exported, 2 partial, 3 memory full.
     */
    private int miInsertResult = 0;
    private SimExportThread mThread;
    /**
     * Holds whichever alert is current (select, confirm, reminder or error), so clearAlertDialog
     * can dismiss it.
     */
    private AlertDialog mAlertDialog;
    /**
     * Either PROCESS_ADD or PROCESS_REPLACE; initThread turns it into the thread's replace flag.
     */
    private int miProcess;
    /**
     * Count of intent extras, used as the number of contacts to export in the success toast.
     */
    private int mInsertAmount = 0;
    private Handler mHandler;
    /**
     * Created in onCreate on the UI thread, so callbacks from the export thread are turned into
     * messages handled there.
     */
    private Handler mProgressHandler;
    private Bundle mBundle;

    /** Init activity. */
    @Override
    protected final void onCreate(final Bundle savedInatanceState) {
        super.onCreate(savedInatanceState);
        logD("onCreate", "start.");
        // onSaveInstanceState always stores true under this key, so any recreated instance ends at
        // once rather than rerunning an export.
        if (savedInatanceState != null
                && savedInatanceState.getBoolean(KEY_STATE_KILL_PROCESS, false)) {
            logD("savedInatanceState", "true.");
            finish();
        } else {
            Intent intent = getIntent();
            mBundle = intent.getExtras();
            // Each extra counts as one contact; with three extras the progress bar max and the
            // plural toast both use 3.
            mInsertAmount = mBundle.size();

            mHandler = new Handler();
            mQueryHandler = new QueryHandler(getContentResolver());
            AlertDialog.Builder selectDialog = new AlertDialog.Builder(this);
            Resources r = getResources();
            String[] selectionMenu = new String[] {
                    r.getString(R.string.spb_strings_gen_add_contacts_txt),
                    r.getString(R.string.spb_strings_gen_replace_contacts_txt) };
            selectDialog.setItems(selectionMenu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    logD("onCreate", "onClick which=" + Integer.toString(which));
                    switch (which) {
                    // Add skips confirmation and shows progress straight away, since nothing has
                    // to be cleared first.
                    case PROCESS_ADD:
                        miProcess = PROCESS_ADD;
                        initThread();
                        showProgress();
                        Uri uri = Uri.parse("content://icc/adn");
                        // Token 0, null cookie and null projection, selection and sort order
                        // request every SIM contact.
                        mQueryHandler.startQuery(0, null, uri, null, null, null, null);
                        break;

                    case PROCESS_REPLACE:
                        miProcess = PROCESS_REPLACE;
                        // Replace only runs after the user confirms in ConfimDialogListner.
                        confirmation();
                        break;

                    default:
                        break;
                    }
               }
            });
            // Dismissing the choice without picking ends the activity.
            selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                   logD("onCreate", "onClick");
                   finish();
               }
            });

            mProgressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Sent once old SIM contacts are cleared: the reminder dialog is dropped
                        // and the progress bar takes its place, unless the activity is already
                        // finishing.
                        case SIM_EXPORT_FINISH_CLEAR:
                            clearAlertDialog();
                            if (!isFinishing()) {
                                showProgress();
                            }
                            break;

                        case SIM_EXPORT_INCREMENT:
                            // The null check drops increments that arrive after
                            // clearProgressDialog has discarded the dialog.
                            if (mProgressDialog != null) {
                                mProgressDialog.incrementProgressBy(1);
                            }
                            break;

                        default:
                            break;
                    }
                }
            };

            mAlertDialog = selectDialog.show();
        }
    }

    /** Init activity's resume state. */
    @Override
    protected final void onResume() {
        super.onResume();
        logD("onResume", "start.");
    }

    /** Init activity's stop state. */
    @Override
    protected final void onStop() {
        super.onStop();
        logD("onStop", "start.");
    }

    /** Init activity's destroy state. */
    @Override
    protected final void onDestroy() {
        logD("onDestroy", "start.");
        super.onDestroy();
        // The thread, cursor and flag are dealt with here so a late exportFinished finds mCanceled
        // set and only calls finish.
        if (mThread != null) {
            mThread.cancel();
        }
        if (mSimCursor != null) {
            mSimCursor.close();
        }
        mCanceled = true;
        clearDialog();
    }

    /** Init activity's saveinstance state. */
    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        logD("onSaveInstanceState", "start.");
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_STATE_KILL_PROCESS, true);
    }

    /** Init clear dialog. */
    private void clearDialog() {
        logD("clearDialog", "start.");
        clearProgressDialog();
        clearAlertDialog();
    }

    /** Init clear alert dialog. */
    private void clearAlertDialog() {
        logD("clearAlertDialog", "start");
        // Nulling the field after dismiss makes repeated calls harmless.
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }
    }

    /** Init clear progress dialog. */
    protected final void clearProgressDialog() {
        logD("clearProgressDialog", "start");
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    /** Init SIM export thread. */
    private void initThread() {
        // miProcess == 1 is true only for PROCESS_REPLACE, which tells the thread to clear the
        // SIM's old contacts first.
        mThread = new SimExportThread(getContentResolver(),
                mBundle, miProcess == 1, this);
    }

    /** Init the export thread and show the SIM clear reminder dialog. */
    private void startProgress() {
        initThread();
        // The reminder comes from onCreateDialog and stays up until sweepFinished switches to the
        // progress bar.
        showDialog(DIALOG_SIM_CLEAR_REMINDER);
    }

    /** Init style of progress dialog. */
    private void showProgress() {
        logD("showProgress", "start.");
        CharSequence title = getString(R.string.spb_strings_export_all_txt);
        CharSequence message = getString(R.string.phone_strings_export_exporting_phone_contacts_txt);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(title);
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setMessage(message);
        // The positive button is labelled cancel and goes to this activity's onClick, which stops
        // the thread.
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.spb_strings_gen_cancel_txt), this);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(0);
        // One step per contact; SIM_EXPORT_INCREMENT messages each add 1 up to this max.
        mProgressDialog.setMax(mBundle.size());
        mProgressDialog.show();
    }

    /** Init conformation dialog. */
    private void confirmation() {

        logD("confirmation", "start.");
        ConfimDialogListner listener = new ConfimDialogListner();
        mConfimDialogBuilder = new AlertDialog.Builder(this);
        mConfimDialogBuilder
                .setTitle(R.string.spb_strings_export_all_txt)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.phone_strings_gen_replace_confirmation_txt)
                .setPositiveButton(R.string.spb_strings_gen_ok_txt, listener)
                .setNegativeButton(R.string.spb_strings_gen_cancel_txt, listener);
        mConfimDialogBuilder
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        logD("confirmation", "onCancel.");
                        finish();
                    }
                });
        // Stored in mAlertDialog so onDestroy can dismiss it if the activity ends while it is
        // showing.
        mAlertDialog = mConfimDialogBuilder.show();
    }

    /** Cancel dialog. */
    public void onCancel(final DialogInterface dialog) {
        mCanceled = true;
        // Only reached from the progress and reminder dialogs, both shown after initThread, so
        // mThread is set.
        mThread.cancel();
        finish();
    }

    /** On click positive/negative buttons. */
    public void onClick(final DialogInterface dialog, final int which) {
        // Unlike onCancel this does not finish; when exportFinished later posts mQueryfinished,
        // the set mCanceled flag makes it just finish.
        mCanceled = true;
        mThread.cancel();
    }

    /** Debug log; does nothing. */
    private void logD(final String methodName, final String message) {
    }

    /**
     * When dialog is created, this method is called.
     * @param id Dialog id
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog dialog = null;

        // For any other id the method returns null and also sets mAlertDialog to null.
        if (id == DIALOG_SIM_CLEAR_REMINDER) {
            dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.spb_strings_export_all_txt);
            View v = LayoutInflater.from(this).inflate(R.layout.sim_export_reminder, null);
            ((TextView) v.findViewById(R.id.message))
                    .setText(R.string.spb_strings_export_clear_contacts_reminder_txt);
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            // Cancelling the reminder cancels the thread and finishes, as the progress dialog
            // does.
            dialog.setOnCancelListener(this);
            dialog.setView(v);
        }

        // Kept so the SIM_EXPORT_FINISH_CLEAR handler can dismiss the reminder through
        // clearAlertDialog.
        mAlertDialog = dialog;
        return dialog;
    }

    /** Call when complete. */
    public void exportFinished(final int result) {
        miInsertResult = result;
        clearProgressDialog();
        // The result is shown from a Runnable posted on mHandler, so dialogs and toasts are
        // created on the UI thread.
        mHandler.post(mQueryfinished);
    }

    /** Called by the export thread for each exported contact. */
    public void incrementProgressBy(final int increment) {
        // The increment argument is ignored; each call adds exactly one step on the UI thread.
        mProgressHandler.sendEmptyMessage(SIM_EXPORT_INCREMENT);
    }

    /** Called by the export thread when the old SIM contacts are cleared. */
    public void sweepFinished() {
        mProgressHandler.sendEmptyMessage(SIM_EXPORT_FINISH_CLEAR);
    }

    /** Shows the export result on the UI thread. */
    private Runnable mQueryfinished = new Runnable() {
        public void run() {
            logD("mQueryfinished", "run.");
            // A cancelled export shows no result; every branch, apart from the error dialog, ends
            // with finish.
            if (!mCanceled) {
                switch (miInsertResult) {
                case 0:
                    int msgid = R.string.spb_strings_export_error_export_failed_txt;
                    errorDialogShow(msgid);
                    break;

                case 1:
                    String str = getResources().getQuantityString(
                            R.plurals.spb_strings_export_contacts_exported_txt, mInsertAmount);
                    Toast.makeText(SimExportActivity.this, str, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    Toast.makeText(SimExportActivity.this,
                    R.string.phone_strings_export_contacts_exported_partically_txt, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 3:
                    Toast.makeText(SimExportActivity.this,
                    R.string.spb_strings_export_error_sd_card_memory_full_txt, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                // Unknown result codes finish without any message.
                default:
                    finish();
                }
            } else {
                finish();
            }
        }

        private void errorDialogShow(final int msgid) {
            logD("mQueryfinished", "errorDialogShow.");
            // The activity stays open until the user presses OK or cancels the error dialog; both
            // paths call finish.
            mErrDialogBuilder = new AlertDialog.Builder(SimExportActivity.this);
            mErrDialogBuilder.setTitle(R.string.spb_strings_gen_error_txt)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(msgid)
                    .setPositiveButton(R.string.spb_strings_gen_ok_txt,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    logD("mQueryfinished", "errorDialogShow:onClick");
                                    finish();
                                }
                            });
            mErrDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    logD("mQueryfinished", "errorDialogShow:onCancel");
                    finish();
                }
            });
            mAlertDialog = mErrDialogBuilder.show();
        }
    };

    /** Build-in class. */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(final ContentResolver cr) {
            super(cr);
        }

        /**
         * Hands the SIM cursor to the export thread and starts it.
         * @param token The token object passed into startQuery.
         * @param cookie The cookie object passed in when the operation was started.
         * @param c The SIM contacts cursor.
         */
        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor c) {
            logD("onQueryComplete", "start.");
            // The cursor is given to the thread before start so the thread can read it from the
            // beginning; mSimCursor keeps it for closing in onDestroy.
            mThread.setSimCursor(c);
            mSimCursor = c;
            mThread.start();
        }
    }

    /** Build-in listner. */
    private class ConfimDialogListner implements DialogInterface.OnClickListener {
        public void onClick(final DialogInterface dialog, final int which) {
            logD("ConfimDialogListner", "onClick. " + Integer.toString(which));
            switch (which) {
            // OK starts the replace flow: thread created and reminder shown before the SIM query
            // is issued, matching the order needed by onQueryComplete.
            case DialogInterface.BUTTON_POSITIVE:
                startProgress();
                Uri uri = Uri.parse("content://icc/adn");
                mQueryHandler.startQuery(0, null, uri, null, null, null, null);
                break;

            // The negative button, and any other button, ends the activity without exporting.
            default:
                finish();
                break;

            }
        }
    }
}
