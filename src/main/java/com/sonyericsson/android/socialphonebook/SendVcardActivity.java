/*
 * Writes the contacts whose ids arrive in the intent into one vCard file and hands that file to a
 * share chooser. buildUi reads the ids, the progress flag, the target directory and the chooser
 * title. onResume then shows a confirmation dialog, whose OK button calls sendContacts.
 * sendContacts prepares the directory, removes any earlier file and starts encoding with
 * mEncodeCallback. On a zero result the callback opens the chooser with startActivityForResult,
 * and the activity finishes when that request returns. Dialog buttons, dialog cancellation and the
 * back key all finish the activity, and a restore from saved state finishes it at once.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.io.File;

public class SendVcardActivity extends ExportVCardActivity {

    private static final String TAG = "SendVcardActivity";
    private static final String KEY_STATE_KILL_PROCESS = "state_kill_process";
    /**
     * Extra key on the share intent carrying how many contacts the file holds.
     */
    private static final String KEY_CONTACT_COUNT = "CONTACT_COUNT";
    // constant value
    /**
     * String constant. Used for getExtra method. Contact id.
     */
    private static final String CONTACTS_ID = "contacts_id";

    private static final String m_MimeType = "text/x-vcard";
    public static final String FILE_NAME = "send_contacts.vcf";
    public static final String DELIMITER = "/";
    private static final String DISPLAY_PROGRESS = "display_progress";
    private static final String CHOOSE_TITLE = "choose_title";
    /**
     * Request code for the share chooser; onActivityResult finishes the activity only for this
     * code.
     */
    private static final int SEND_CONTACTS = 1;


    // resource
    private long[] mContactsIdList;
    protected AlertDialog mConfirmDialog = null;
    protected AlertDialog mAlertDialog = null;
    /**
     * The output file, kept so fileDelete can remove a stale copy and the callback can build the
     * file URI.
     */
    private File mCreateFile = null;

    // work value
    private String mFilePath = null;
    private String mFileDirectory = null;
    /**
     * When true, sendContacts shows a horizontal progress dialog whose maximum is the number of
     * contacts.
     */
    private boolean mDisplayProgress = false;
    private String mChooseTitle;

    @Override
    protected final void onCreate(Bundle icicle) {
        logD("onCreate", "start");

        super.onCreate(icicle);

        // On a restore from saved state, checkInstanceState has already called finish(), so
        // nothing more runs here.
        if (checkInstanceState(icicle)) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Whatever the chooser's result code, the activity closes once the share request returns.
        if (requestCode == SEND_CONTACTS) {
            finish();
        }
    }

    @Override
    protected void buildUi() {
        Intent intent = getIntent();
        // getLongArrayExtra returns null when the extra is missing; onResume checks this before
        // anything else.
        mContactsIdList = intent.getLongArrayExtra(CONTACTS_ID);
        mDisplayProgress = intent.getBooleanExtra(DISPLAY_PROGRESS, false);
        Configuration config =
                Configuration.getInstance(this);
        // The vCard is written into this directory, and sendContacts creates it if it is absent.
        mFileDirectory = config.getSdContactsPath();
        mChooseTitle = intent.getStringExtra(CHOOSE_TITLE);
        // With no title extra, the localized share_via string heads the chooser.
        if (mChooseTitle == null) {
            mChooseTitle = getString(R.string.share_via);
        }
    }

    /**
     * Check whether this activity is recreate by killing process . If is killed
     * by process, this activity will finish.
     *
     * @param icicle Bundle
     * @return boolean
     */
    protected final boolean checkInstanceState(Bundle icicle) {
        logD("checkInstanceState", "start");
        // onSaveInstanceState always writes this key as true, so any bundle restored from this
        // activity makes this return true.
        if ((icicle != null)
                && (icicle.getBoolean(KEY_STATE_KILL_PROCESS, false) == true)) {
            logD("checkInstanceState", "Process was killed");
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected final void onResume() {
        logD("onResume", "start");
        super.onResume();

        // Checked on every resume: missing ids show the error alert. The confirmation is built
        // only once, because mConfirmDialog stays set after the first show.
        if (mContactsIdList == null) {
            alertMessageShow(getString(R.string.spb_strings_gen_error_txt),
                    getString(R.string.spb_strings_gen_error_sending_failed_txt));
        } else if (mConfirmDialog == null) {
            createConfirmationDialog();
        }
    }

    private void createConfirmationDialog() {
        // The message is the multiple-send text, a line separator, then the confirmation text
        // formatted with FILE_NAME.
        StringBuffer messageBuf = new StringBuffer();
        messageBuf.append(getString(R.string.spb_strings_send_contacts_multiple_send_txt));
        messageBuf.append(System.getProperty("line.separator"));
        messageBuf.append(getString(R.string.spb_strings_confirm_send_message_txt, FILE_NAME));

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.spb_strings_confirm_send_title_txt)
                .setMessage(messageBuf.toString())
                .setPositiveButton(R.string.spb_strings_gen_ok_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Nothing is written until the user confirms with OK.
                                sendContacts();
                            }
                        })
                .setNegativeButton(R.string.spb_strings_gen_cancel_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The Cancel button and cancelling the dialog both report
                                // RESULT_CANCELED and close without exporting.
                                setResult(RESULT_CANCELED, null);
                                finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED, null);
                        finish();

                    }
                });
        mConfirmDialog = builder.show();
    }

    private void sendContacts() {
        // progressDialogShow
        if (mDisplayProgress) {
            String progressTitle = getString(R.string.spb_strings_making_vcard_title_txt);
            String progressMessage = getString(R.string.spb_strings_making_vcard_message_txt, FILE_NAME);
            progressDialogShow(progressTitle, progressMessage);
        }

        // check directory
        boolean checkFlg = false;
        // The check passes if the path is an existing readable directory, or if it is missing and
        // mkdirs creates it. A plain file at that path, or an unreadable directory, fails and
        // shows the storage access error instead of encoding.
        File file = new File(mFileDirectory);
        if (file.exists()) {
            if (file.isDirectory()) {
                if (file.canRead()) {
                    checkFlg = true;
                }
            }
        } else if (file.mkdirs()) {
            checkFlg = true;
        }
        if (checkFlg == false) {
            logD("EncodeThread", "Check directory error : Path = "
                    + mFileDirectory);
            alertMessageShow(getString(R.string.spb_strings_gen_error_txt),
                    getString(R.string.spb_strings_gen_error_sd_card_access_txt));
        } else {
            // Every send uses mFileDirectory joined with "/" and the fixed FILE_NAME, so a file
            // from an earlier send is deleted first.
            mFilePath = mFileDirectory + DELIMITER + FILE_NAME;
            mCreateFile = new File(mFilePath);
            fileDelete();

            // startEncodeVCard belongs to the superclass; its outcome is reported through
            // mEncodeCallback.onEncodeResult.
            startEncodeVCard(mFilePath, mContactsIdList, mEncodeCallback);
        }
    }

    @Override
    protected final void onDestroy() {
        logD("onDestroy", "start");

        super.onDestroy();

        // Cancels the export and dismisses every dialog so none outlives the destroyed activity.
        cancelExport();
        clearProgressDialog();
        clearAlertDialog();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        logD("onSaveInstanceState", "start.");

        super.onSaveInstanceState(outState);

        // Marks the bundle so that checkInstanceState finishes a recreated instance rather than
        // letting it send again.
        outState.putBoolean(KEY_STATE_KILL_PROCESS, true);
    }

    protected final void progressDialogShow(String progressTitle,
            String progressMessage) {
        logD("progressDialogShow", "start. r=" + progressTitle + "r2"
                + progressMessage);

        // create ProgressDialog
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(progressTitle);
        mProgressDialog.setMessage(progressMessage);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar's maximum is the contact count; for example, 5 ids give a range from 0 to 5.
        mProgressDialog.setMax(mContactsIdList.length);
        mProgressDialog.setProgress(0);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                logD("progressDialogShow:onCancel", "start.");
                // Cancelling the progress dialog stops the export before the activity closes.
                cancelExport();
                finish();
            }
        });

        // start ProgressDialog
        mProgressDialog.show();
    }

    protected final void clearProgressDialog() {
        logD("clearProgressDialog", "start");
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }

    }

    private void alertMessageShow(String title, String message) {
        logD("alertMessageShow", "start. title=" + title + "message" + message);

        // Dismisses any earlier alert and the confirmation first, so only this alert remains on
        // screen.
        clearAlertDialog();

        // No dialog is built for an activity that is already finishing.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.spb_strings_gen_ok_txt,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    logD("alertMessageShow:onClick",
                                            "start.");
                                    // OK and cancellation both close the activity, so any alert
                                    // ends the send flow.
                                    finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            logD("alertMessageShow:onCancel",
                                    "start.");
                            finish();
                        }
                    });

            // create AlertDialog
            mAlertDialog = builder.show();
        }
    }

    private void clearAlertDialog() {
        logD("clearAlertDialog", "start");
        // Also dismisses mConfirmDialog, so one call covers both alert-style dialogs this class
        // owns.
        if ((mAlertDialog != null) && (mAlertDialog.isShowing())) {
            mAlertDialog.dismiss();
        }

        if ((mConfirmDialog != null) && (mConfirmDialog.isShowing())) {
            mConfirmDialog.dismiss();
        }

    }


    private final EncodeResultCallback mEncodeCallback = new EncodeResultCallback() {
        @Override
        public void onEncodeResult(int result) {

            logD("mEncodeCallback : onEncodeResult", "start" + Integer.toString(result));
            // Stop processing ProgressDialog
            clearProgressDialog();

            // Only result 0 builds the share intent; any other value ends here after the progress
            // dialog is dismissed.
            switch (result) {
                case 0:
                    // A file: URI for the file the encoder wrote; it is passed as EXTRA_STREAM
                    // with the text/x-vcard type.
                    Uri uriFilePath = Uri.fromFile(mCreateFile);
                    Intent intentToBt = new Intent(android.content.Intent.ACTION_SEND);
                    intentToBt.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToBt.setType(m_MimeType);
                    intentToBt.putExtra(Intent.EXTRA_STREAM, uriFilePath);
                    // Number of contacts being sent
                    intentToBt.putExtra(KEY_CONTACT_COUNT, mContactsIdList.length);
                    // Send to Share UI
                    SpbLog.d(TAG, "URI: " + uriFilePath);
                    // The chooser lets the user pick the receiving app, with mChooseTitle as its
                    // heading.
                    Intent chooserIntent = Intent.createChooser(intentToBt, mChooseTitle);
                    try {
                        startActivityForResult(chooserIntent, SEND_CONTACTS);
                    } catch (ActivityNotFoundException e) {
                        // If no activity can take the chooser intent, a short toast is shown and
                        // the activity stays open.
                        Toast.makeText(SendVcardActivity.this, R.string.share_error,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        logD("onKeyDown", "start");
        boolean ret = true;

        // Back is consumed and returns true after cancelling the export and finishing; every other
        // key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                logD("onKeyDown", "keycode back");
                cancelExport();
                finish();
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    private void fileDelete() {
        logD("fileDelete", "start");
        // Removes a file left by an earlier send; if the delete fails, encoding still starts on
        // the same path.
        if ((mCreateFile != null) && (mCreateFile.exists())) {
            if (!mCreateFile.delete()) {
                logD("createFiledelete", "File delete error");
            }
        }
    }

    private void logD(String state, String message) {
    }

    @Override
    protected String translateComposerError(String errorMessage) {
        Resources resources = getResources();
        // Show "Internal memory full" when Internal memory is full
        if ("No space left on device".equals(errorMessage)) {
            return resources.getString(R.string.spb_strings_send_internal_memory_full_txt);
        } else {
            return super.translateComposerError(errorMessage);
        }
    }
}
