package com.sonyericsson.android.socialphonebook.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to handle contact data deletion.
 *
 */
public class DeleteContactHelper {

    private static final String TAG = "DeleteContactHandler";

    // Data set of Google+ raw contacts, which are treated as read-only
    private static final String GOOGLE_PLUS = "plus";

    private static final String[] RAW_CONTACTS_PROJECTION = new String[] {
        RawContacts._ID,
        RawContacts.CONTACT_ID,
        RawContacts.ACCOUNT_TYPE,
        RawContacts.DATA_SET,
    };

    private Context mContext;

    //Remember already parsed raw contacts. Can be null.
    private ArrayList<Long> mReadOnlyRawContacts;

    //Remember last contact_id which ArrayList is based.
    private long mContactId;

    /**
     * Create a new DeleteContactHelper
     * @param aContext The application context.
     */
    public DeleteContactHelper(Context aContext) {
        mContext = aContext;
    }

    /**
     * Extract id from contact uri and call {@link #delete(long)}. 
     * @param aContactUri Uri contact to delete.
     * @see #solveId(Uri)
     */
    public void delete(Uri aContactUri) {
        // solveId returns -1 for an unparsable URI, so such a URI deletes nothing.
        long id = solveId(aContactUri);
        if(id >= 0) {
            delete(id);
        }
    }

    /**
     * Delete contact whose id is aContactId.
     * <p>
     * Raw contacts of read-only accounts and Google+ raw contacts are
     * restored afterwards by setting RawContacts.DELETED back to 0.
     * </p>
     * @param aContactId Id of contact to be deleted.
     */
    public void delete(long aContactId) {
        ContentResolver cr = mContext.getContentResolver();
        // Reuses the list left by an isReadOnly call for the same contact. Otherwise it queries
        // now, because the restore step below needs the list.
        if(mContactId != aContactId || mReadOnlyRawContacts == null) {
            isReadOnly(aContactId);
        }

        try {
            Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI,
                    Long.toString(aContactId));
            // Deleting through Contacts.CONTENT_URI marks every raw contact of the contact as
            // deleted, read-only ones included. A failure here is only logged, and the restore
            // step still runs.
            cr.delete(uri, null, null);
        } catch (Exception e) {
            SpbLog.e(TAG, "delete contact "+aContactId+" failed: "+e);
        }

        // This must run after the delete. It sets DELETED back to 0 for the raw contacts collected
        // by isReadOnly, so those raw contacts stay.
        if(mReadOnlyRawContacts != null && mReadOnlyRawContacts.size() > 0) {
            ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
            for(Long l: mReadOnlyRawContacts) {
                long rawCotactId = l.longValue();
                Uri uri = Uri.withAppendedPath(RawContacts.CONTENT_URI,
                        Long.toString(rawCotactId));
                ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(uri);
                //RawContacts.deleted has been set to 1 by contacts.CONTENT_URI
                builder.withValue(RawContacts.DELETED, 0);
                operations.add(builder.build());
            }
            try {
                cr.applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (Exception e) {
                SpbLog.e(TAG, "un-delete raw_contacts failed: "+e);
            }
        }

        // The list is cleared so that the next delete, even of the same id, queries the raw
        // contacts again.
        mReadOnlyRawContacts = null;
    }

    /**
     * Delete multiple contacts which id are in aContactIds.
     * <p>
     * Raw contacts of the contacts whose account type is in
     * aExcludedAccounts are restored in the same batch.
     * </p>
     * @param aContactIds Ids of contacts to be deleted.
     * @param aExcludedAccounts Accounts whose contacts should not be deleted.
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public void deleteMultiple(List<Long> aContactIds, String[] aExcludedAccounts)
    throws RemoteException, OperationApplicationException{
        // A null or empty id list does nothing.
        if(aContactIds != null && aContactIds.size() > 0) {
            ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
            for(Long id:aContactIds) {
                Uri deleteUri = Uri.withAppendedPath(Contacts.CONTENT_URI,
                        id.toString());
                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(deleteUri);
                // A contact id that matches no row makes applyBatch throw
                // OperationApplicationException instead of being skipped.
                builder.withExpectedCount(1);
                operations.add(builder.build());
            }

            // This query runs before applyBatch, so it sees the raw contacts as they are before
            // the delete.
            ArrayList<Long> undeleteRawContacts = getExcludedRawContacts(aContactIds,
                    aExcludedAccounts);
            // The undelete updates go after all the deletes in the same batch, because the deletes
            // are what set DELETED to 1.
            buildUndeleteOperation(operations, undeleteRawContacts);

            ContentResolver cr = mContext.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, operations);
        }
    }

    /**
     * Builds "column in (id,id,...)" with the ids written inline, e.g. [3, 7] gives "column in
     * (3,7)". The trailing comma is overwritten with ')'. A null or empty list gives "", so
     * callers must pass at least one id.
     */
    private String buildContactsSelection(String aColumn, List<Long> aContactIds) {
        String cids = "";
        if(aContactIds != null && aContactIds.size() > 0) {
            StringBuilder selection = new StringBuilder();
            selection.append(aColumn);
            selection.append(" in (");
            for(long cid:aContactIds) {
                selection.append(cid);
                selection.append(",");
            }
            selection.setCharAt(selection.length() - 1, ')');
            cids = selection.toString();
        }
        return cids;
    }

    /**
     * Get all raw contact ids whose parent contact ids are in aContactIds
     * and whose account type is in aExcludedAccounts.
     * @param aContactIds Ids of contacts whose raw contacts ids are wanted.
     * @param aExcludedAccounts Accounts whose raw contacts should be parsed.
     * @return Raw contact ids of contacts whose id in aContactIds.
     */
    private ArrayList<Long> getExcludedRawContacts(List<Long> aContactIds,
            String[] aExcludedAccounts) {
        ArrayList<Long> rawContacts = new ArrayList<Long>();
        // A null or empty account list means there is nothing to restore, so an empty list is
        // returned without a query.
        if(aExcludedAccounts != null && aExcludedAccounts.length > 0) {
            ContentResolver cr = mContext.getContentResolver();
            StringBuilder selection = new StringBuilder();
            selection.append(buildContactsSelection(RawContacts.CONTACT_ID, aContactIds));
            selection.append(" AND ");
            selection.append(RawContacts.ACCOUNT_TYPE);
            selection.append(" IN (");
            // One '?' per account, bound in order from aExcludedAccounts; two accounts give
            // "ACCOUNT_TYPE IN (?,?)". The loop direction does not matter.
            for(int i=aExcludedAccounts.length-1;i>=0;i--) {
                selection.append("?,");
            }
            selection.setCharAt(selection.length()-1, ')');


            Cursor c = null;
            try {
                c = cr.query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION,
                        selection.toString(), aExcludedAccounts, null);

                int rawCotnactIdx = c.getColumnIndex(RawContacts._ID);

                while(c.moveToNext()) {
                    rawContacts.add(c.getLong(rawCotnactIdx));
                }
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        } else {
            SpbLog.d(TAG, "No read only accounts");
        }
        return rawContacts;
    }

    /**
     * Appends one update per raw contact that sets DELETED to 0. The id list must not be null.
     */
    private void buildUndeleteOperation(ArrayList<ContentProviderOperation> aOperations,
            ArrayList<Long> aRawContactIds) {
        for(Long rcid:aRawContactIds) {
            Uri uri = Uri.withAppendedPath(RawContacts.CONTENT_URI,
                    Long.toString(rcid));
            ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(uri);
            //RawContacts.deleted has been set to 1 by contacts.CONTENT_URI
            builder.withValue(RawContacts.DELETED, 0);
            aOperations.add(builder.build());
        }
    }

    /**
     * Check whether a contact is read-only, i.e. all of its raw contacts
     * are read-only.
     * @param aContactUri Uri of contact to be checked.
     * @return True if aContactUri is a read-only contact, false else.
     * @see #isReadOnly(long)
     */
    public boolean isReadOnly(Uri aContactUri) {
        boolean readonly = false;
        long id = solveId(aContactUri);

        if(id >= 0) {
            readonly = isReadOnly(id);
        }
        return readonly;
    }

    /**
     * Check whether a contact is read-only, i.e. all of its raw contacts
     * are read-only.
     * @param aContactId Id of contact to be checked.
     * @return True if aContactUri is a read-only contact, false else.
     * @see #isReadOnly(Uri)
     */
    public boolean isReadOnly(long aContactId) {
        // Side effect: stores aContactId and the ids of its read-only raw contacts for a following
        // delete(long).
        boolean readonly = false;
        ContentResolver cr = mContext.getContentResolver();

        mContactId = aContactId;
        Cursor c = null;
        int count = -1;
        mReadOnlyRawContacts = new ArrayList<Long>();
        String[] readOnlyAccountTypes = getReadOnlyAccountTypes();

        try {
            c = cr.query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION,
                    RawContacts.CONTACT_ID + "=" + aContactId, null, null);
            int rawCotnactIdx = c.getColumnIndex(RawContacts._ID);
            int accountTypeIdx = c.getColumnIndex(RawContacts.ACCOUNT_TYPE);
            int dataSetIdx = c.getColumnIndex(RawContacts.DATA_SET);

            count = c.getCount();
            while(c.moveToNext()) {
                String accountType = c.getString(accountTypeIdx);
                // A raw contact is read-only if its account type has a contacts sync adapter that
                // cannot upload, or if its data set is Google+.
                if(isAccountReadOnly(accountType, readOnlyAccountTypes)
                        || (GOOGLE_PLUS.equals(c.getString(dataSetIdx)))) {
                    mReadOnlyRawContacts.add(c.getLong(rawCotnactIdx));
                }
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        // A contact with no raw contacts is not read-only; otherwise every raw contact must be.
        // With 2 of 3 read-only this returns false, yet delete(long) still restores those 2.
        if(count > 0 && mReadOnlyRawContacts.size() == count) {
            readonly = true;
        }

        return readonly;
    }

    /**
     * Get read-only account types should NOT be delete.
     * @return Read-only accounts
     */
    public String[] getReadOnlyAccountTypes() {
        ArrayList<String> accTypes = new ArrayList<String>();
        // Collects account types whose contacts sync adapter does not support uploading. Returns
        // an empty array if there are none.
        SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
        if(syncAdapterTypes != null) {
            for(SyncAdapterType syncAdapter:syncAdapterTypes) {
                if(ContactsContract.AUTHORITY.equals(syncAdapter.authority)) {
                    if(!syncAdapter.supportsUploading()) {
                        accTypes.add(syncAdapter.accountType);
                    }
                }
            }
        }
        return accTypes.toArray(new String[0]);
    }

    private boolean isAccountReadOnly(String aAcccountType,
            String[] aReadOnlyAccountTypes) {
        boolean result = false;
        // Raw contacts with a null account type are never read-only.
        if(aAcccountType != null && aReadOnlyAccountTypes != null) {
            for(String accType:aReadOnlyAccountTypes) {
                if(accType.equals(aAcccountType)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get the id of a contact from its uri.
     * @param aUri Uri of the contact whose id is wanted.
     * @return Id of aUri. -1 if an exception occurred.
     */
    public static long solveId(Uri aUri) {
        long id = -1;

        // Only the last path segment is parsed, e.g. a URI ending in /42 gives 42. A non-numeric
        // segment gives -1.
        String lastPath = aUri.getLastPathSegment();
        try {
            id = Long.parseLong(lastPath);
        } catch (Exception e) {
            SpbLog.e(TAG, "parseLong failed: "+e);
        }

        return id;
    }
}
