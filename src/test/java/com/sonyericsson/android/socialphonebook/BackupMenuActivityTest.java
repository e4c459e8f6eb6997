/*
 * Drives BackupMenuActivity under Robolectric through its target chooser and checks what the
 * activity hands back. The choose helper starts the activity with a process extra, verifies that
 * the chooser's two labels sit at the SIM_TARGET and SD_TARGET positions, and clicks one. The
 * tests then read the activity's result code, result intent or next started activity through its
 * shadow. Shadow SIM and storage states are set before choosing and stay in force for later calls
 * within the same test.
 */
package com.sonyericsson.android.socialphonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The backup menu: choose the SIM card or the memory card to import from or export to. */
@RunWith(RobolectricTestRunner.class)
public class BackupMenuActivityTest {

    /** Starts the menu for the given process and picks the given target in its chooser. */
    private BackupMenuActivity choose(int process, int target) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupMenuActivity.class)
                .putExtra(BackupMenuActivity.INTENT_BACKUP_PROCESS_EXTRA, process);
        BackupMenuActivity activity = Robolectric.buildActivity(BackupMenuActivity.class, intent)
                .setup().get();
        // After setup the chooser is expected to be the newest dialog, so a dialog shown during
        // start would break the label checks.
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = chooser.getListView();
        assertEquals("SIM card", items.getItemAtPosition(BackupMenuActivity.SIM_TARGET));
        assertEquals("Memory card", items.getItemAtPosition(BackupMenuActivity.SD_TARGET));
        shadowOf(chooser).clickOnItem(target);
        return activity;
    }

    private void simState(int state) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the state on the shadow of the application's TelephonyManager, where it holds until
        // changed.
        shadowOf(tm).setSimState(state);
    }

    @Test
    public void memoryCardAndSimChoicesAnswerTheImportAppOrOpenTheSimExportList() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BackupMenuActivity activity = choose(BackupMenuActivity.EXPORT_PROCESS,
                BackupMenuActivity.SD_TARGET);
        // Exporting to a mounted memory card ends the activity at once with RESULT_OK and echoes
        // both the process and the target in the result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(BackupMenuActivity.EXPORT_PROCESS,
                result.getIntExtra(BackupMenuActivity.INTENT_BACKUP_PROCESS_EXTRA, -1));
        assertEquals(BackupMenuActivity.SD_TARGET,
                result.getIntExtra(BackupMenuActivity.INTENT_BACKUP_TARGET_EXTRA, -1));

        simState(TelephonyManager.SIM_STATE_READY);
        activity = choose(BackupMenuActivity.IMPORT_PROCESS, BackupMenuActivity.SIM_TARGET);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(BackupMenuActivity.SIM_TARGET, shadowOf(activity).getResultIntent()
                .getIntExtra(BackupMenuActivity.INTENT_BACKUP_TARGET_EXTRA, -1));

        // The SIM is still READY from the import step. Exporting to it starts
        // SimExportListActivity instead of answering, so the result stays RESULT_CANCELED.
        activity = choose(BackupMenuActivity.EXPORT_PROCESS, BackupMenuActivity.SIM_TARGET);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(SimExportListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingSimOrUnusableCardShowsAnErrorAndGivesNoChoice() {
        simState(TelephonyManager.SIM_STATE_ABSENT);
        BackupMenuActivity activity = choose(BackupMenuActivity.IMPORT_PROCESS,
                BackupMenuActivity.SIM_TARGET);
        // The error dialog is now the latest alert dialog, shown after the chooser click.
        assertEquals("No SIM card inserted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // No activity is started and no OK result is set, so the caller sees a cancel.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A read-only card serves an import but not an export; a removed card is missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // sdStateReturner is static and reads the shadowed storage state directly; here it returns
        // 0 rather than a message resource.
        assertEquals(0, BackupMenuActivity.sdStateReturner(true));
        assertEquals(R.string.spb_strings_gen_error_sd_card_access_txt,
                BackupMenuActivity.sdStateReturner(false));
        // A bad removal gives the not-inserted message and a shared card gives the access error,
        // even with true passed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_BAD_REMOVAL);
        assertEquals(R.string.spb_strings_gen_sd_card_not_inserted_txt,
                BackupMenuActivity.sdStateReturner(true));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        assertEquals(R.string.spb_strings_gen_error_sd_card_access_txt,
                BackupMenuActivity.sdStateReturner(true));
    }
}
