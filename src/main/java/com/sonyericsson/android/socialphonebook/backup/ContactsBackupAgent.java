package com.sonyericsson.android.socialphonebook.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.backup.model.CallLog;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class is the Backup Agent for the Contacts Backup application. It extends the
 * Backup Agent class.
 * It overrides the method in the parent class with its own implementation of the
 * onCreate, onBackup and onRestore methods
 */
public class ContactsBackupAgent extends BackupAgent {

    // Class Tag for logging.
    private static final String TAG = "ContactsBackupAgent";

    // Object to store handle to asynchronous restore task
    private DatabaseWriter mDatabaseWriter = null;

    /**
     * This method is called when BackupAgent's onCreate method is initiated.
     */
    @Override
    public void onCreate() {
        SpbLog.d(TAG, "Creating ContactsBackupAgent");
        // Created here so that onRestore can check its status and run it.
        mDatabaseWriter = new DatabaseWriter(this);
    }

    /**
     * This method is called when the Backup application is ready to push data
     * to the backup server
     * @param oldState current backup state of the application setup.
     * @param data next set of data (in this case, the new Contact list) sent
     *             to the Backup server.
     * @param newState the Parcel file Descriptor representing new state of the data
     *                 in the Backup server.
     */
    @Override
    public void onBackup(final ParcelFileDescriptor oldState,
            final BackupDataOutput data, final ParcelFileDescriptor newState) throws IOException {

        SpbLog.d(TAG, "Backup Operation Started.");
        mDatabaseWriter = null; // releasing resources.

        // Capturing Call Logs first
        CallLogReader callReader = new CallLogReader(getContentResolver());

        // Call logs are sent before contacts. A null or empty list sends nothing, so the call-log
        // entity stored earlier stays in place.
        ArrayList<CallLog> callList = callReader.getCallLogList();
        // Saving call log
        if (callList != null) {
            if (!callList.isEmpty()) {
                if (saveCallLogsToFile(callList)) {
                    SpbLog.d(TAG, "call logs saved to file.");
                    // Write entity header of Call logs first with a size of -1.
                    data.writeEntityHeader(BackupRestoreConstants.CALL_KEY, -1);
                    // The -1 header just written deletes the stored call-log entity, and this call
                    // writes the whole current list under the same key. A version of -1 keeps the
                    // key without a number suffix.
                    performBackup(data, BackupRestoreConstants.CALL_KEY,
                            -1, BackupRestoreConstants.TEMP_FILE_CALLLOG,
                            true); // to delete file after backup.
                }
                SpbLog.d(TAG, "Call logs backed up.");
            }
            // Freeing memory for call logs
            callList.clear();
        }

        int keyNumber = 0;
        // The state file holds one int, the number of the last contacts key written. A missing or
        // empty state means no earlier backup, so the full list is uploaded as KEY_CONTACTS1.
        if (oldState == null || oldState.getStatSize() == 0) {
            // This is the first time backup was attempted for this device
            SpbLog.d(TAG, "oldState is null or empty, Performing full backup.");
            ContactsReader reader = new ContactsReader(getApplicationContext());
            if (reader.generateBackupContactsList(true) != ContactsReader.RESULT_BACKUP_DONE) {
                return;
            }
            keyNumber++;
            if (!performBackup(data, BackupRestoreConstants.CONTACTS_KEY, keyNumber,
                            BackupRestoreConstants.TEMP_FILE_CONTACTS, true)) {
                // internal backup operation failed.
                SpbLog.d(TAG, "Backup operation failed");
                // On failure newState is not written.
                return;
            } else {
                // internal backup operation passed. Update in memory list
                // with the list generated just now.
                CurrentContactsIdListManager manager =
                    CurrentContactsIdListManager.getInstance(this);
                // The id list is refreshed and the state advanced only after the contacts upload
                // succeeded.
                manager.updateIdList(getApplicationContext());
                // The version file is uploaded but kept on the device (delete flag false), unlike
                // the temporary contacts file.
                performBackup(data, BackupRestoreConstants.VERSION_KEY,
                        -1,
                        BackupRestoreConstants.CONTACTS_STATE_FILE_NAME, false);
                writeNewState(newState, keyNumber);
            }
            SpbLog.d(TAG, "Full Backup operation completed.");
        } else {
            FileInputStream inStream = null;
            DataInputStream rFile = null;
            try {
                inStream = new FileInputStream(oldState.getFileDescriptor());
                rFile = new DataInputStream(inStream);
                // Reads the 4-byte int written by writeNewState. A state shorter than 4 bytes ends
                // in EOFException and leaves keyNumber at 0.
                keyNumber = rFile.readInt();
                if (keyNumber == -1) {
                    SpbLog.d(TAG, "No previous contacts key number available");
                }
                rFile.close();
                inStream.close();
            } catch (EOFException e) {
                SpbLog.e(TAG, "This is the first time backup is happening.");
                // Leave keyNumber with 0.
            }
            SpbLog.d(TAG, "contacts key number is " + keyNumber);

            // From 50 keys on, every numbered key from KEY_CONTACTS50 down to KEY_CONTACTS1 is
            // deleted with a -1 header and keyNumber ends at 0. A following upload then starts
            // again at KEY_CONTACTS1.
            if (keyNumber >= BackupRestoreConstants.
                    MAX_ALLOWED_INCREMENTAL_BACKUP_ITERATIONS) { // Maximum incremental sync exceeded
                SpbLog.e(TAG, "Maximum iteration limit reached. Now taking fresh"
                                + "backup.");
                while (keyNumber > 0) {
                    data.writeEntityHeader(BackupRestoreConstants.CONTACTS_KEY + keyNumber, -1);
                    keyNumber--;
                }
                // The version file is removed before the list below is generated.
                File versionFile = new File(getFilesDir(),
                        BackupRestoreConstants.CONTACTS_STATE_FILE_NAME);
                if (versionFile.delete()) {
                    SpbLog.d(TAG, "Version file deleted. Now starting fresh backup.");
                }
            }

            ContactsReader reader = new ContactsReader(getApplicationContext());
            // false asks for an incremental list. Only statuses 0 and 1 write newState. Any other
            // value uploads nothing.
            int operationStatus = reader.generateBackupContactsList(false);

            if (operationStatus == ContactsReader.RESULT_BACKUP_ERROR) { // contact list is empty
                // remove old backup data
                SpbLog.d(TAG, "Contact list is empty. Backup data will now be cleared.");
                // Deletes every numbered contacts key. For example, keyNumber 3 removes
                // KEY_CONTACTS3, KEY_CONTACTS2 and KEY_CONTACTS1.
                while (keyNumber > 0) {
                    data.writeEntityHeader(BackupRestoreConstants.CONTACTS_KEY + keyNumber, -1);
                    keyNumber--;
                }
            } else if (operationStatus == ContactsReader.RESULT_NO_BACKUP) { // no change in contacts
                // we don't need to delete temporary file
                SpbLog.d(TAG, "No change in contacts.");
                // still, backup the version info on remote server
                performBackup(data, BackupRestoreConstants.VERSION_KEY,
                                -1,
                                BackupRestoreConstants.CONTACTS_STATE_FILE_NAME, false);
                writeNewState(newState, keyNumber);
            } else if (operationStatus == ContactsReader.RESULT_BACKUP_DONE) { // contact list generated
                SpbLog.d(TAG, "Performing backup.");
                // Each changed backup adds a new key instead of replacing the old ones. With a
                // stored state of 4 this upload goes to KEY_CONTACTS5, and restore appends all of
                // them into one file.
                keyNumber++;
                if (!performBackup(data, BackupRestoreConstants.CONTACTS_KEY, keyNumber,
                                BackupRestoreConstants.TEMP_FILE_CONTACTS, true)) {
                    // internal backup operation failed.
                    SpbLog.d(TAG, "Backup operation failed");
                    return;
                } else {
                    // internal backup operation passed. Update in memory list with the list
                    // generated
                    // just now.
                    CurrentContactsIdListManager manager =
                        CurrentContactsIdListManager.getInstance(this);
                    manager.updateIdList(getApplicationContext());
                    performBackup(data, BackupRestoreConstants.VERSION_KEY,
                            -1,
                            BackupRestoreConstants.CONTACTS_STATE_FILE_NAME, false);
                    writeNewState(newState, keyNumber);
                    SpbLog.d(TAG, "Backup operation completed.");
                }
            }
        }
    }

    /**
     * This function writes the new state of contacts backup to the newState file
     * @param newState this is the ParcelFileDescriptor object representing the file
     *                 in the application space where the newState would be written
     * @param keyNumber this is the key number used by Backup Server so that subsequent backup
     *                  operations can also work in incremental mode
     */
    private void writeNewState(final ParcelFileDescriptor newState, final int keyNumber) {

        // The new state is exactly one int, the layout that readInt expects at the start of
        // onBackup.
        FileOutputStream fos = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream data = new DataOutputStream(fos);
        try {
            data.writeInt(keyNumber);
        } catch (EOFException e) {
            SpbLog.e(TAG, "Integer " + keyNumber + " was not stored to new state.");
        } catch (IOException e) {
            SpbLog.e(TAG, "New state was not updated.");
        } finally {
            closeOutputStream(data);
            closeOutputStream(fos);
        }
    }

    /**
     * This function saves the list of call logs to XML file
     * @param callList an ArrayList of CallLog containing info meant to be backup up
     * @return true if backup is successful, false if something went wrong
     */
    private boolean saveCallLogsToFile(final ArrayList<CallLog> callList) {
        SpbLog.d(TAG, "Saving call logs to temp file");
        // saving data to file different from contacts file
        File callTempFile = new File(getFilesDir(), BackupRestoreConstants.TEMP_FILE_CALLLOG);

        FileOutputStream tempFOS = null;
        try {
            tempFOS = new FileOutputStream(callTempFile);
            XMLBuilder builder = new XMLBuilder();
            // adding document definition to file
            builder.addStartingTag(BackupRestoreConstants.CallLogXMLConstants.CALL_LIST_TAG);

            for (CallLog log : callList) {
                // adding each calllog to combined File

                builder.addStartingTag(BackupRestoreConstants.CallLogXMLConstants.CALL_TAG);

                builder.addTag(BackupRestoreConstants.CallLogXMLConstants.ID_TAG,
                        log.getId());
                builder.addTag(BackupRestoreConstants.CallLogXMLConstants.NUMBER_TAG,
                        log.getNumber());
                builder.addTag(BackupRestoreConstants.CallLogXMLConstants.DATE_TAG,
                        log.getDate());
                builder.addTag(BackupRestoreConstants.CallLogXMLConstants.DURATION_TAG,
                        log.getDuration());
                builder.addTag(BackupRestoreConstants.CallLogXMLConstants.TYPE_TAG,
                        String.valueOf(log.getType()));
                builder.addTag(BackupRestoreConstants.CallLogXMLConstants.NEW_CALL_TAG,
                        log.getNew());
                builder.addTag(BackupRestoreConstants.CallLogXMLConstants.NAME_TAG,
                        log.getCachedName());
                builder.addTag(BackupRestoreConstants.CallLogXMLConstants.NUMBER_TYPE_TAG,
                        log.getCachedNumberType());
                builder.addTag(BackupRestoreConstants.CallLogXMLConstants.NUMBER_LABEL_TAG,
                        log.getCachedNumberLabel());

                builder.addClosingTag(BackupRestoreConstants.CallLogXMLConstants.CALL_TAG);
            }
            builder.addClosingTag(BackupRestoreConstants.CallLogXMLConstants.CALL_LIST_TAG);
            SpbLog.d(TAG, builder.getXMLDocument());
            tempFOS.write(builder.getXMLDocument().getBytes("UTF-8"));

            builder.clear();
        } catch (IOException e) {
            SpbLog.e(TAG, "Exception in writing data to temporary file");
            // On false, onBackup writes neither the -1 header nor the data, so the call-log entity
            // stored earlier stays.
            return false;
        } finally {
            closeOutputStream(tempFOS);
        }
        return true;
    }

    /**
     * This function is called when data is ready to be backed up to the remote server
     * @param data the BackupDataOutput instance, to which data needs to be written to.
     * @param key the key with which data needs to be backed up. Here they can be one of
     *            versioning data key and the keys to contact list
     * @param keyVersion this is the number specifying the key version for this iteration of backup
     * @param fileName the name of file from which the data is to be backed up
     * @param deleteFileAfterBackup flag indicating if file should be deleted after back up
     *        operation is complete
     * @return true if data was successfully backed up to remote server, false otherwise
     */
    private boolean performBackup(final BackupDataOutput data, final String key,
            final int keyVersion, final String fileName, final boolean deleteFileAfterBackup) {

        // Returns false, with no entity written, for an empty name or a file that does not exist.
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        File dataFile = null;
        FileInputStream inputFileStream = null;
        boolean success = false;
        try {
            dataFile = new File(getFilesDir(), fileName);
            if (dataFile.exists()) {
                inputFileStream = new FileInputStream(dataFile);
                int bytesRead = 0;

                byte[] bufferData = new byte[BackupRestoreConstants.BUFF_SIZE];
                String completeKey;
                // A negative keyVersion leaves the key as given. Otherwise the number is appended,
                // so KEY_CONTACTS with 3 gives KEY_CONTACTS3.
                if (keyVersion < 0) {
                    completeKey = key;
                } else {
                    completeKey = key + keyVersion;
                }
                // The header size must equal the bytes that follow. available() on a local file
                // gives its remaining length, which the loop copies in 4096-byte chunks; a
                // 10000-byte file goes as 4096 + 4096 + 1808.
                data.writeEntityHeader(completeKey, inputFileStream.available());
                do {
                    bytesRead = inputFileStream.read(bufferData);
                    if (bytesRead > 0) {
                        data.writeEntityData(bufferData, bytesRead);
                    }
                } while (bytesRead > 0);

                SpbLog.d(TAG, "backup of " + fileName + "succeeded");
                success = true;
            }
        } catch (IOException e) {
            SpbLog.e(TAG, "Something wrong happened while uploading data.");
            success = false;
        } finally {
            try {
                if (inputFileStream != null) {
                    inputFileStream.close();
                }
                // Deletion also runs when the upload failed or threw.
                if (deleteFileAfterBackup && !dataFile.delete()) {
                    throw new IOException();
                }
            } catch (SecurityException e) {
                SpbLog.e(TAG, "Error in deleting temporary file");
            } catch (IOException e) {
                SpbLog.e(TAG, "Error in closing stream over temporary file.");
            }
        }
        return success;
    }

    /**
     * This method is called when the Backup application reads data from the backup server
     * and writes it to the provider
     * @param data the BackupDataInput instance, from which data is to restored.
     * @param appVersionCode the code of backup application.
     * @param newState the newState which is saved on the backup server
     */
    @Override
    public void onRestore(final BackupDataInput data, final int appVersionCode,
            final ParcelFileDescriptor newState) throws IOException {

        SpbLog.d(TAG, "On restore called");
        FileOutputStream callTempFOS = null;
        FileOutputStream contactTempFOS = null;
        FileOutputStream versionFOS = null;

        try {
            // Checked before the temp files are opened below, because opening them truncates them.
            if (mDatabaseWriter.getStatus() == AsyncTask.Status.RUNNING) {
                return; // previous restore session is still running. Let it complete.
            }

            XMLBuilder builder = new XMLBuilder();
            builder.addStartingTag(BackupRestoreConstants.ContactsXMLConstants.CONTACT_LIST_TAG);

            File callTempFile = new File(getFilesDir(),
                    BackupRestoreConstants.TEMP_FILE_CALLLOG);
            File contactFile = new File(getFilesDir(),
                    BackupRestoreConstants.TEMP_FILE_CONTACTS);
            File version = new File(getFilesDir(),
                    BackupRestoreConstants.CONTACTS_STATE_FILE_NAME);
            // Opening all three streams empties their earlier contents, so each restore starts
            // from fresh files.
            contactTempFOS = new FileOutputStream(contactFile);
            callTempFOS = new FileOutputStream(callTempFile);
            versionFOS = new FileOutputStream(version);

            // Only the opening part is written now. Every contacts entity is appended after it and
            // the closing tag follows the loop, giving one ContactList around all of them.
            contactTempFOS.write(builder.getXMLDocument().getBytes("UTF-8"));

            while (data.readNextHeader()) {
                SpbLog.d(TAG, "reading  " + data.getKey() + "  having bytes "
                        + data.getDataSize());
                final int bytesToRead = data.getDataSize();
                // The buffer is sized from the entity, so each entity is held in memory in full.
                byte[] dataBuf = new byte[bytesToRead];
                // Read the entity data into the buffer
                data.readEntityData(dataBuf, 0, bytesToRead);

                // VERSION_KEY is matched by equality first. Contacts use contains, so every
                // numbered key lands in one file in the order the entities arrive. KEY_CALL_LOGS
                // does not contain KEY_CONTACTS, so it reaches the next branch.
                if (data.getKey().equals(BackupRestoreConstants.VERSION_KEY)) {
                    versionFOS.write(dataBuf);
                } else if (data.getKey().contains(BackupRestoreConstants.CONTACTS_KEY)) {
                    contactTempFOS.write(dataBuf);
                } else if (data.getKey().equals(BackupRestoreConstants.CALL_KEY)) {
                    callTempFOS.write(dataBuf);
                } else {
                    data.skipEntityData();
                }
                SpbLog.d(TAG, "reading next header");
            }
            builder.clear();
            builder.addClosingTag(BackupRestoreConstants.ContactsXMLConstants.CONTACT_LIST_TAG);
            contactTempFOS.write(builder.getXMLDocument().getBytes("UTF-8"));
            SpbLog.d(TAG, "Data has been restored to temp file");
            mDatabaseWriter.execute();

        } catch (FileNotFoundException e) {
            SpbLog.e(TAG, "File not found during restore operation");
        } catch (SecurityException e) {
            SpbLog.e(TAG, "Unable to read file during restore operation");
        } finally {
            // close FOS here
            closeOutputStream(contactTempFOS);
            closeOutputStream(callTempFOS);
            closeOutputStream(versionFOS);
            SpbLog.d(TAG, "onRestore completed");
        }
    }

    /**
     * Closes the given Output Stream
     * @param output OutputStream to be closed
     */
    public static void closeOutputStream(final OutputStream output) {
        // A null stream is ignored and close failures are only logged, so this can be called from
        // finally blocks on streams that were never opened.
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                SpbLog.e(TAG, "Exception in closing output stream");
            }
        }
    }
}
