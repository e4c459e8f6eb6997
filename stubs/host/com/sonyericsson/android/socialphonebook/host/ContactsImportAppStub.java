/*
 * Stands in for the phone's contacts import app (package com.sonyericsson.android.contactsimport),
 * which the contact list's Send contacts, Import contacts and Export contacts go through. Only its
 * hand-on back to the phonebook is here; its own import from the SIM or a memory card is not.
 * Platform.install() registers it as an installed package whose activity takes the actions.
 */
package com.sonyericsson.android.socialphonebook.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.android.socialphonebook.BackupMenuActivity;
import com.sonyericsson.android.socialphonebook.MultiChoiceSendVCardActivity;
import com.sonyericsson.android.socialphonebook.legacy.ImportIntents;

/**
 * The import app's activity: SEND_VCARD_LIST opens the phonebook's send list with what it was
 * handed; BACKUP starts the phonebook's backup menu for a result with the process to run.
 */
public class ContactsImportAppStub extends Activity {

    private static final String PHONEBOOK = "com.sonyericsson.android.socialphonebook";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final Intent received = getIntent();
        if (ImportIntents.SEND_VCARD_LIST_ACTION.equals(received.getAction())) {
            startActivity(new Intent(received).setClassName(PHONEBOOK,
                    MultiChoiceSendVCardActivity.class.getName()));
            finish();
        } else {
            startActivityForResult(new Intent().setClassName(PHONEBOOK,
                    BackupMenuActivity.class.getName()).putExtra(
                    BackupMenuActivity.INTENT_BACKUP_PROCESS_EXTRA, received.getIntExtra(
                    ImportIntents.EXTRA_BACKUP_PROCESS, BackupMenuActivity.IMPORT_PROCESS)), 0);
        }
    }

    /** The import or export the menu chose is the import app's own; it returns to the caller. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }
}
