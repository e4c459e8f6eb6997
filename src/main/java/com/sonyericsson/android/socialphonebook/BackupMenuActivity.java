/*
 * Lets the user pick where contacts are imported from or exported to, SIM or SD card, and reports
 * the pick back to the caller as an activity result. onCreate reads the process type from the
 * starting intent and presets a canceled result. onResume then either shows a two-item chooser or,
 * when SIM contacts are hidden, goes straight to the SD check. Choosing an item runs checkSIM or
 * checkSd, which either end the activity with a result (or, for SIM export, open the SIM export
 * list) or show an error dialog whose OK button or cancel also ends it. mAlertDialog tracks the
 * last dialog shown so onDestroy can dismiss it.
 */
package com.sonyericsson.android.socialphonebook;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * BackupMenuActivity Class Overview: This class is used for selecting target
 * of import or export operation. It has a selection list which include two
 * items: SIM and SD card. When the user select one of the items in the list,
 * it will check the media state, and return the selection result.
 */
public class BackupMenuActivity extends ListActivity {

    /**
     * Log tag that logD passes to SpbLog for every message of this class.
     */
    protected static final String TAG = "BackupMenuActivity";
    /** Intent extra key for process type. */
    public static final String INTENT_BACKUP_PROCESS_EXTRA = "backup_process";
    /** Intent extra key for selected target. */
    public static final String INTENT_BACKUP_TARGET_EXTRA = "backup_target";

    /** Internal process type for import. */
    public static final int IMPORT_PROCESS = 0;

    /** Internal process type for export. */
    public static final int EXPORT_PROCESS = 1;

    /** For identifying SIM card target to be selected. */
    public static final int SIM_TARGET = 0;
    /** For identifying SD card target to be selected. */
    public static final int SD_TARGET = 1;

    /**
     * True for import, false for export; set from miProcess in each onResume and passed to
     * sdStateReturner, where it decides whether a read-only card is acceptable.
     */
    private boolean mSwitcher;

    /** Process type for import or export. */
    private int miProcess = IMPORT_PROCESS;

    /**
     * Stays null until onResume first builds the chooser; only onCreate clears it, so a later
     * onResume on the same instance does not show a second chooser.
     */
    private AlertDialog.Builder selectDialog;
    /**
     * Title resource for the SIM and SD error dialogs; it is assigned in onResume, so both check
     * methods depend on onResume having run first.
     */
    private int mErrTitle = 0;
    /**
     * Most recent dialog shown, either the chooser or an error dialog, kept so onDestroy can
     * dismiss it if it is still on screen.
     */
    protected AlertDialog mAlertDialog = null;

    @Override
    protected final void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        logD("onCreate", null);

        selectDialog = null;

        Intent intent = getIntent();
        // A missing extra is treated as an import.
        miProcess = intent.getIntExtra(INTENT_BACKUP_PROCESS_EXTRA, IMPORT_PROCESS);

        // Preset so that any exit that never reaches setResult(RESULT_OK, ...), such as cancelling
        // a dialog or a SIM export, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, null);
    }

    @Override
    protected final void onResume() {
        logD("onResume", null);

        super.onResume();

        mErrTitle = R.string.spb_strings_gen_error_txt;
        if (miProcess == IMPORT_PROCESS) {
            mSwitcher = true;
        } else {
            mSwitcher = false;
        }
        // if SIM contact filtering is enabled, checking only SD card is needed.
        if (Configuration.getInstance(this).getHideSimContacts()) {
            checkSd();
        } else {
            // if selectDialog is null, make and show the dialog.
            // if selectDialog is not null, indicate the selection dialog has
            // already been coming up on.
            if (selectDialog == null) {
                selectDialog = new AlertDialog.Builder(this);
                selectDialog.setIcon(android.R.drawable.ic_dialog_info);

                Resources r = this.getResources();
                String[] selectionMenu = new String[] {
                    r.getString(R.string.spb_strings_gen_sim_txt),
                    r.getString(R.string.spb_strings_gen_sd_card_txt)
                };
                // The item index matches the target constants because the array lists SIM at 0 and
                // SD at 1.
                selectDialog.setItems(selectionMenu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logD("onResume", "onClick which=" + Integer.toString(which));

                        switch (which) {
                        case SIM_TARGET:
                            checkSIM();
                            break;

                        case SD_TARGET:
                            checkSd();
                            break;
                        }
                    }
                });

                // Backing out of the chooser finishes with the canceled result preset in onCreate.
                selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        logD("onResume", "onCancel");
                        finish();
                    }
                });

                mAlertDialog = selectDialog.show();
            }
        }
    }

    @Override
    protected final void onStop() {
        logD("onStop", null);

        super.onStop();
    }

    @Override
    protected final void onDestroy() {
        logD("onDestroy", "start.");

        super.onDestroy();

        // Dismissing here keeps a still-visible dialog from outliving the activity's window.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Treats every SIM state other than unknown or absent as usable, for example a ready card or
     * one waiting for a PIN.
     */
    private void checkSIM() {
        logD("checkSIM", "start.");

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int retInt = tm.getSimState();

        if ((TelephonyManager.SIM_STATE_UNKNOWN != retInt)
                && (TelephonyManager.SIM_STATE_ABSENT != retInt)) {

            // Import hands the choice back as a result; export instead opens SimExportListActivity
            // directly and leaves the preset canceled result in place.
            if (miProcess == IMPORT_PROCESS) {

                Intent data = new Intent();
                data.putExtra(INTENT_BACKUP_PROCESS_EXTRA, IMPORT_PROCESS);
                data.putExtra(INTENT_BACKUP_TARGET_EXTRA, SIM_TARGET);

                setResult(RESULT_OK, data);
            } else if (miProcess == EXPORT_PROCESS) {

                Intent export = new Intent(Intent.ACTION_VIEW);
                export.setClass(this, SimExportListActivity.class);

                startActivity(export);
            }
            // Reached for both process types once the SIM is found usable, closing this screen.
            finish();

            return;
        } else {

            logD("checkSIM", "SimState=" + Integer.toString(retInt));

            // This branch is reached only for the two states tested below, so msgid is always
            // replaced by a real message resource.
            int msgid = 0;

            if (retInt == TelephonyManager.SIM_STATE_ABSENT) {
                msgid = R.string.spb_strings_gen_sim_card_not_inserted_txt;
            } else if (retInt == TelephonyManager.SIM_STATE_UNKNOWN) {
                msgid = R.string.spb_strings_gen_error_sim_card_not_available_txt;
            }

            // Error dialog; pressing OK or cancelling it ends the activity with the canceled
            // result.
            AlertDialog.Builder simCheckDialog = new AlertDialog.Builder(this);

            simCheckDialog
                    .setTitle(mErrTitle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(msgid)
                    .setPositiveButton(
                            R.string.spb_strings_gen_ok_txt,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    logD("checkSIM:", "onClick");
                                    finish();
                                }
                            });

            simCheckDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    logD("checkSIM:", "onCancel");
                finish();
                }
            });

            mAlertDialog = simCheckDialog.show();
        }
    }

    private void checkSd() {
        logD("checkSd", "start.");

        // A return of 0 means the card suits the current process; any other value is the message
        // resource to show.
        int strId = sdStateReturner(mSwitcher);
        boolean bchecked = (0 == strId);

        if (bchecked) {

            Intent data = new Intent();
            // Unlike checkSIM, the SD path returns a result for both import and export, carrying
            // the process type through.
            data.putExtra(INTENT_BACKUP_PROCESS_EXTRA, miProcess);
            data.putExtra(INTENT_BACKUP_TARGET_EXTRA, SD_TARGET);

        setResult(RESULT_OK, data);
        finish();
    } else {
        // Same error dialog as in checkSIM, with the resource returned by sdStateReturner as its
        // message.
        AlertDialog.Builder sdCheckDialog = new AlertDialog.Builder(this);

        sdCheckDialog
                .setTitle(mErrTitle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(strId)
                .setPositiveButton(
                        R.string.spb_strings_gen_ok_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                logD("checkSd", "onClick");
                                finish();
                            }
                        });

        sdCheckDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                logD("checkSd", "onCancel");
                finish();
            }
        });

        mAlertDialog = sdCheckDialog.show();
    }
    }

    /**
     * SD card state checker and string ID returner.
     *
     * @param switcher
     *            true=import, false=export
     * @return String ID which indicates the state of the SD card.
     */
    public static int sdStateReturner(boolean switcher) {
        logD("sdStateReturner", "start. switcher=" + Boolean.toString(switcher));

        int stringId;
        // Maps the storage state to 0 or an error message. Example: MEDIA_MOUNTED_READ_ONLY with
        // switcher true (import) gives 0, while with false (export) it gives the access error.
        // Removed or badly removed gives "not inserted"; any other state, such as unmounted or
        // shared, gives the access error.
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED)) {
            logD("sdStateReturner", "Environment.MEDIA_MOUNTED");

            stringId = 0;

        } else if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            logD("sdStateReturner", "Environment.MEDIA_MOUNTED_READ_ONLY");

            if (switcher) /* import */{
                stringId = 0;
            } else /* export */{
                stringId = R.string.spb_strings_gen_error_sd_card_access_txt;
            }
        } else if (status.equals(Environment.MEDIA_REMOVED)
                || status.equals(Environment.MEDIA_BAD_REMOVAL)) {
            stringId = R.string.spb_strings_gen_sd_card_not_inserted_txt;

        } else {
            stringId = R.string.spb_strings_gen_error_sd_card_access_txt;

        }

        return stringId;
    }

    /**
     * Logs at info level through SpbLog as "[name] msg", or only "[name]" when msg is null.
     */
    private static void logD(String name, String msg) {
        if (msg != null) {
            SpbLog.i(BackupMenuActivity.TAG, "[" + name + "] " + msg);
        } else {
            SpbLog.i(BackupMenuActivity.TAG, "[" + name + "]");
        }
    }
}
