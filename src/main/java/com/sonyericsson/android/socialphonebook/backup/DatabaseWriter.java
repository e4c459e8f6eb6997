/*
 * Restores backed-up call logs and contacts from two temporary XML files in the app's files
 * directory, as an AsyncTask whose background step handles call logs first and contacts second.
 * Each file is read by a namespace-aware SAX reader, and XMLParser fills a list of model objects
 * from it. Call logs replace every existing entry and are inserted one row at a time. Contacts are
 * written as a single batch of content provider operations: a raw contact plus its data rows for
 * each contact that the loaded contact ID list accepts. contactExists matches a backup contact
 * against local contacts by name, then phone numbers, then email addresses, using ContactsReader.
 * Errors are logged rather than thrown, and the temporary files and the contacts state file are
 * deleted once the restore finishes.
 */
package com.sonyericsson.android.socialphonebook.backup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.backup.model.CallLog;
import com.sonyericsson.android.socialphonebook.backup.model.Contact;
import com.sonyericsson.android.socialphonebook.backup.model.Email;
import com.sonyericsson.android.socialphonebook.backup.model.Phone;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class is defined to execute the task of restoring the contacts to device
 */
class DatabaseWriter extends AsyncTask<Object, Object, Object> {
    private static final String TAG = "DatabaseWriter";

    /**
     * Loaded at the start of restoreContacts and cleared in its finally block.
     * saveContactsToDatabase writes a contact only if hasContact accepts that contact's ID, and
     * writes nothing while this is null.
     */
    private CurrentContactsIdListManager mContactIdList;

    private final Context mContext;

    /**
     * Supplies the phone numbers and email addresses of an existing local contact, which the
     * compare methods check against a backup contact.
     */
    private final ContactsReader mContactsReader;

    /**
     * @param context context
     */
    public DatabaseWriter(Context context) {
        mContext = context;
        // Built once per task and reused by every phone and email comparison.
        mContactsReader = new ContactsReader(mContext);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Call logs go first, then contacts. Each restore method catches its own file and parse
        // exceptions, so a failed call-log restore still lets the contacts restore run. The params
        // are ignored and the result is always null.
        restoreCallLogs();
        restoreContacts();
        return null;
    }

    /**
     * Parses the "TempContacts" file into Contact objects, saves them, and then deletes the file.
     * Whatever the outcome, the finally block clears the ID list and deletes the "contacts_state"
     * file.
     */
    private void restoreContacts() {
        SpbLog.d(TAG, "Restoring contacts to database");
        FileInputStream contactsFIS = null;
        File contactFile = new File(mContext.getFilesDir(), "TempContacts");
        try {
            // getInstance may return null. The null check keeps the restore going, but
            // saveContactsToDatabase then skips every contact because the list is still null.
            mContactIdList = CurrentContactsIdListManager.getInstance(mContext);
            if (mContactIdList != null) {
                // The ID list has to be loaded before parsing, because saveContactsToDatabase
                // consults it through hasContact once parsing ends.
                mContactIdList.loadIdList(mContext);
            }
            // A missing file throws FileNotFoundException here. It is caught below, and the
            // finally block still runs and deletes the state file.
            contactsFIS = new FileInputStream(contactFile);
            // An empty file counts as no data. It is deleted in the else branch without being
            // parsed.
            if (contactsFIS.available() > 0) {
                InputSource is = new InputSource(contactsFIS);
                // XMLParser matches local names, which only a namespace-aware parser reports.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                ArrayList<Contact> contactList = new ArrayList<Contact>();
                // The parser adds each parsed contact to contactList and also receives a reference
                // to this writer.
                XMLParser parser = new XMLParser(contactList, this);
                reader.setContentHandler(parser);
                reader.parse(is);
                // The save is skipped when parsing produced no contacts. The list is cleared
                // afterwards so the parsed objects can be released.
                if (!contactList.isEmpty()) {
                    saveContactsToDatabase(contactList);
                    contactList.clear();
                }
                // A failed delete is turned into an IOException, which the matching catch below
                // only logs.
                if (!contactFile.delete()) {
                    throw (new IOException());
                }
            } else { // delete
                if (!contactFile.delete()) {
                    throw (new IOException());
                }
                SpbLog.d(TAG, "No data available for restore.");
            }
        } catch (SAXException saxException) {
            SpbLog.e(TAG, "SAXException in performing restore operation");
        } catch (ParserConfigurationException parserConfigException) {
            SpbLog.e(TAG, "PCException in performing restore operation");
        } catch (FileNotFoundException fileNotFoundException) {
            SpbLog.e(TAG, "FNFException in performing restore operation");
        } catch (IOException ioException) {
            SpbLog.e(TAG, "IOException in performing restore operation");
        } finally {
            // All three cleanup steps share one try block. If close throws, the state file delete
            // is skipped. A failed delete raises an IOException that the catch below logs with the
            // stream-closing message.
            try {
                if (mContactIdList != null) {
                    mContactIdList.clearList();
                }
                if (contactsFIS != null) {
                    contactsFIS.close();
                }
                if (!new File(mContext.getFilesDir(), "contacts_state")
                        .delete()) {
                    SpbLog.e(TAG, "Error in deleting version file.");
                    throw (new IOException());
                }
                SpbLog.d(TAG, "Restore finished.Version file deleted.");
            } catch (IOException ioException2) {
                SpbLog.e(TAG, "Exception in closing output stream for contacts file");
            }

        }
    }

    /**
     * @param contact this argument specifies the contact to compare with.
     * @return true if contact exists, false otherwise.
     */
    protected boolean contactExists(Contact contact) {
        // Decides whether a backup contact already exists in three stages. First it collects the
        // contact IDs whose local-account data rows match every non-empty name part. Then it keeps
        // the IDs whose numbers include all of the backup's phones, when the backup has phones.
        // Finally it needs one remaining ID whose addresses include all of the backup's emails,
        // when the backup has emails.
        SpbLog.d(TAG, "comparing contact " + contact.getFullName());
        // Only the contact ID is read. The later stages look up phones and emails by that ID
        // through ContactsReader.
        final String[] strProjection = {Data.CONTACT_ID};
        // data4, data2, data5, data3 and data6 are the StructuredName prefix, given, middle,
        // family and suffix columns. Example: given "Ann" and family "Lee" gives "account_type=?
        // AND data2=? AND data3=?" with the parameters localcontacts, "Ann", "Lee". Empty name
        // parts are left out, so they match any value.
        StringBuffer sbWhere = new StringBuffer("account_type=?");
        ArrayList<String> whereParams = new ArrayList<String>();
        whereParams.add("com.sonyericsson.localcontacts");
        if (!TextUtils.isEmpty(contact.getPrefix())) {
            sbWhere.append(" AND data4=?");
            whereParams.add(contact.getPrefix());
        }
        if (!TextUtils.isEmpty(contact.getGivenName())) {
            sbWhere.append(" AND data2=?");
            whereParams.add(contact.getGivenName());
        }
        if (!TextUtils.isEmpty(contact.getMiddleName())) {
            sbWhere.append(" AND data5=?");
            whereParams.add(contact.getMiddleName());
        }
        if (!TextUtils.isEmpty(contact.getFamilyName())) {
            sbWhere.append(" AND data3=?");
            whereParams.add(contact.getFamilyName());
        }
        if (!TextUtils.isEmpty(contact.getSuffix())) {
            sbWhere.append(" AND data6=?");
            whereParams.add(contact.getSuffix());
        }
        for (String str : whereParams) {
            SpbLog.d(TAG, "whereParams :: " + str);
        }
        Cursor cursor;

        // The query may return null. In that case contactIds stays null and the method returns
        // false.
        cursor =
                mContext.getContentResolver().query(Data.CONTENT_URI, strProjection,
                        sbWhere.toString(), whereParams.toArray(new String[whereParams.size()]),
                        null);
        SpbLog.d(TAG, "cursor is " + cursor);
        boolean contactMatchFound = false;
        ArrayList<String> contactIds = null;
        ArrayList<String> emailComparisonIds = null;
        if (cursor != null) {
            SpbLog.d(TAG, "total name matches are " + cursor.getCount());
            try {
                // One contact can have several matching data rows, so the same ID may be collected
                // more than once. The later stages then check that ID again, which does not change
                // the result.
                if (cursor.getCount() > 0) {
                    contactIds = new ArrayList<String>();
                    while (cursor.moveToNext()) {
                        contactIds.add(cursor.getString(0));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // narrow the name matches down to those whose phone numbers all match
        if (contactIds != null && contactIds.size() > 0 && contact.getPhone() != null
                && contact.getPhone().size() > 0) {
            String contactId;
            Iterator<String> iterator = contactIds.iterator();
            while (iterator.hasNext()) {
                contactId = iterator.next();
                if (comparePhoneNumbers(contact.getPhone(), contactId)) {
                    if (emailComparisonIds == null) {
                        emailComparisonIds = new ArrayList<String>();
                    }
                    emailComparisonIds.add(contactId);
                    // One ID that passes the phone check is enough to mark a match. The email
                    // stage below may still overturn it.
                    contactMatchFound = true;
                }
            }
            // contactIds is no longer needed here. emailComparisonIds is a separate list holding
            // only the IDs that passed the phone check.
            contactIds.clear();
        } else {
            // Shares the same list, so the email stage sees all name matches when phones were not
            // compared.
            emailComparisonIds = contactIds;
        }

        // the remaining candidates must also match on email addresses
        if (emailComparisonIds != null && emailComparisonIds.size() > 0
                && contact.getEmail() != null && contact.getEmail().size() > 0) {
            // When the backup has emails, the result depends only on this stage. Example: IDs 7
            // and 9 pass phones, and only 9 holds all the backup emails, so the result is true. If
            // neither holds them, the earlier phone match becomes false. When the backup has no
            // emails, the phone result stands.
            contactMatchFound = false;
            String contactId;
            Iterator<String> iterator = emailComparisonIds.iterator();
            while (iterator.hasNext()) {
                contactId = iterator.next();
                if (compareEmailAddresses(contact.getEmail(), contactId)) {
                    contactMatchFound = true;
                }
            }
        }
        return contactMatchFound;

    }

    /**
     * @param contactPhones Arraylist of phones of contact being restored
     * @param contactId id of the local contact which is being compared for
     *            conflicts
     * @return true if there is conflict, false otherwise
     */
    private boolean comparePhoneNumbers(ArrayList<Phone> contactPhones, String contactId) {
        // Returns true only if every backup number, after trimming, equals some trimmed local
        // number. The local contact may have extra numbers. Example: backup " 555" against local
        // "555" and "777" gives true, while backup "555" and "123" gives false at "123". A null
        // local list gives false, and an empty backup list gives true.
        ArrayList<Phone> phoneNumbers = mContactsReader.getPhoneNumbers(contactId);
        boolean numberMatch = true;
        if (phoneNumbers != null) {
            for (Phone phn : contactPhones) {
                String contactNumber = phn.getNumber();
                boolean existenceCheck = false;
                for (Phone newNumber : phoneNumbers) {
                    // Matching is exact string equality after trimming, so numbers written in
                    // different formats do not match.
                    if (newNumber.getNumber().trim().equals(contactNumber.trim())) {
                        existenceCheck = true;
                        break;
                    }
                }
                if (!existenceCheck) {
                    numberMatch = false;
                    break;
                }
            }
        } else {
            return false;
        }
        return numberMatch;
    }

    /**
     * @param contactEmails arraylist of email addresses of contact being
     *            restored
     * @param contactId id of the local contact which is being compared for
     *            conflicts
     * @return true if there is conflict, false otherwise
     */
    private boolean compareEmailAddresses(ArrayList<Email> contactEmails, String contactId) {
        // Works like comparePhoneNumbers, for addresses. Every backup email, after trimming, must
        // equal some trimmed local address, and the comparison is case-sensitive. A null local
        // list gives false.
        ArrayList<Email> emailAddresses = mContactsReader.getEmailAddresses(contactId);
        boolean emailMatch = true;
        if (emailAddresses != null) {
            for (Email email : contactEmails) {
                String contactEmail = email.getAddress();
                boolean existenceCheck = false;
                for (Email newEmail : emailAddresses) {
                    if (newEmail.getAddress().trim().equals(contactEmail.trim())) {
                        existenceCheck = true;
                        break;
                    }
                }
                if (!existenceCheck) {
                    emailMatch = false;
                    break;
                }
            }
        } else {
            return false;
        }
        return emailMatch;
    }

    /**
     * @param contactList It is the list of contacts which were not present on
     *            the device and hence need to be added to device.
     */
    protected void saveContactsToDatabase(ArrayList<Contact> contactList) {
        // Builds one operation list for all contacts and applies it in a single applyBatch call.
        // Only contacts whose ID the ID list accepts through hasContact are inserted. Nothing
        // happens when that list is null.
        SpbLog.d(TAG, "existing contacts deleted. now restoring the contacts from backup");
        ArrayList<ContentProviderOperation> operList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;
        if (mContactIdList != null) {
            // ITERATE OVER CONTACT-LIST AND BUILD UP THE OPERATION LIST FOR
            // RESTORING THE CONTACTS
            for (Contact contact : contactList) {

                // adding names
                if (mContactIdList.hasContact(contact.getId())) {
                    SpbLog.d(TAG, "adding contact");
                    // Each accepted contact starts with a raw contact insert under the local
                    // phone-contacts account. Every data row below points back to this operation's
                    // index.
                    builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
                    builder.withValue(RawContacts.ACCOUNT_TYPE, "com.sonyericsson.localcontacts");
                    builder.withValue(RawContacts.ACCOUNT_NAME, "Phone contacts");
                    // Yielding is allowed only at each raw contact insert, so the provider can
                    // split the batch between contacts but never inside one contact's rows.
                    builder.withYieldAllowed(true);
                    // do not put the ID since we want it to assign it
                    // automatically,
// so we can link the phone number data & other data

                    int rawContactInsertIndex = operList.size();// This index
                    // is used to reference raw contact insertion
                    // requests, so that all other operations(which form
                    // data)
// are linked to the raw contact. If appropriate references are not
                    // made, then an exception will be thrown while
                    // applying the batch operation.
                    operList.add(builder.build());

                    // The name row is always added, even when every name part is null. Null parts
                    // are left out of the values instead of being stored as null.
                    builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex);
                    builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                    if (contact.getPrefix() != null) {
                        builder.withValue(StructuredName.PREFIX, contact.getPrefix());
                    }
                    if (contact.getGivenName() != null) {
                        builder.withValue(StructuredName.GIVEN_NAME, contact.getGivenName());
                    }
                    if (contact.getMiddleName() != null) {
                        builder.withValue(StructuredName.MIDDLE_NAME, contact.getMiddleName());
                    }
                    if (contact.getFamilyName() != null) {
                        builder.withValue(StructuredName.FAMILY_NAME, contact.getFamilyName());
                    }
                    if (contact.getSuffix() != null) {
                        builder.withValue(StructuredName.SUFFIX, contact.getSuffix());
                    }
                    operList.add(builder.build());

                    // adding phone details

                    if (contact.getPhone() != null) {
                        // One Phone data row per backup phone, storing its number and type.
                        for (int i = 0; i < contact.getPhone().size(); i++) {
                            builder =
                                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                            .withValueBackReference(Data.RAW_CONTACT_ID,
                                                    rawContactInsertIndex)
                                            .withValue(Data.MIMETYPE,
                                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                    contact.getPhone().get(i).getNumber())
                                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                                    contact.getPhone().get(i).getType());

                            operList.add(builder.build());
                        }
                    }

                    // Organization details
                    if (contact.getOrganization() != null) {
                        // One Organization row per entry, storing the company, title and type.
                        for (int i = 0; i < contact.getOrganization().size(); i++) {
                            builder =
                                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                            .withValueBackReference(Data.RAW_CONTACT_ID,
                                                    rawContactInsertIndex)
                                            .withValue(Data.MIMETYPE,
                                                    Organization.CONTENT_ITEM_TYPE)
                                            .withValue(
                                                    Organization.COMPANY,
                                                    contact.getOrganization().get(i)
                                                            .getOrganization())
                                            .withValue(Organization.TITLE,
                                                    contact.getOrganization().get(i).getTitle())
                                            .withValue(
                                                    Organization.TYPE,
                                                    contact.getOrganization().get(i)
                                                            .getType());

                            operList.add(builder.build());
                        }
                    }

                    // Address details
                    if (contact.getAddresses() != null) {
                        // One StructuredPostal row per address. The model's state value goes into
                        // the REGION column.
                        for (int i = 0; i < contact.getAddresses().size(); i++) {
                            builder =
                                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                            .withValueBackReference(Data.RAW_CONTACT_ID,
                                                    rawContactInsertIndex)
                                            .withValue(Data.MIMETYPE,
                                                    StructuredPostal.CONTENT_ITEM_TYPE)
                                            .withValue(
                                                    StructuredPostal.CITY,
                                                    contact.getAddresses().get(i)
                                                            .getCity())
                                            .withValue(
                                                    StructuredPostal.COUNTRY,
                                                    contact.getAddresses().get(i)
                                                            .getCountry())
                                            .withValue(
                                                    StructuredPostal.POBOX,
                                                    contact.getAddresses().get(i)
                                                            .getPoBox())
                                            .withValue(
                                                    StructuredPostal.POSTCODE,
                                                    contact.getAddresses().get(i)
                                                            .getPostalCode())
                                            .withValue(
                                                    StructuredPostal.STREET,
                                                    contact.getAddresses().get(i)
                                                            .getStreet())
                                            .withValue(
                                                    StructuredPostal.REGION,
                                                    contact.getAddresses().get(i)
                                                            .getState())
                                            .withValue(
                                                    StructuredPostal.TYPE,
                                                    contact.getAddresses().get(i)
                                                            .getType()
                                            );
                            operList.add(builder.build());
                        }
                    }

                    // Email details
                    if (contact.getEmail() != null) {
                        // One Email row per address, storing its type and address.
                        for (int i = 0; i < contact.getEmail().size(); i++) {
                            builder =
                                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                            .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                                                    rawContactInsertIndex)
                                            .withValue(Data.MIMETYPE,
                                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                                    contact.getEmail().get(i)
                                                            .getType())
                                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
                                                    contact.getEmail().get(i)
                                                            .getAddress());
                            operList.add(builder.build());
                        }
                    }

                    // IM Address details
                    if (contact.getImAddresses() != null) {
                        // One Im row per entry. The model's name goes into the Im.DATA column,
                        // along with its type and protocol.
                        for (int i = 0; i < contact.getImAddresses().size(); i++) {
                            builder =
                                    ContentProviderOperation
                                            .newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(
                                                    ContactsContract.Data.RAW_CONTACT_ID,
                                                    rawContactInsertIndex)
                                            .withValue(ContactsContract.Data.MIMETYPE,
                                                    Im.CONTENT_ITEM_TYPE)
                                            .withValue(
                                                    Im.TYPE,
                                                    contact.getImAddresses().get(i)
                                                            .getType())
                                            .withValue(
                                                    Im.DATA,
                                                    contact.getImAddresses().get(i)
                                                            .getName())
                                            .withValue(
                                                    Im.PROTOCOL,
                                                    contact.getImAddresses().get(i)
                                                            .getProtocol());
                            operList.add(builder.build());
                        }
                    }

                    // Notes details
                    if (contact.getNotes() != null) {
                        // Each note string becomes its own Note row.
                        for (int i = 0; i < contact.getNotes().size(); i++) {
                            builder =
                                    ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                            .withValueBackReference(Data.RAW_CONTACT_ID,
                                                    rawContactInsertIndex)
                                            .withValue(Data.MIMETYPE,
                                                    Note.CONTENT_ITEM_TYPE)
                                            .withValue(Note.NOTE,
                                                    contact.getNotes().get(i));
                            operList.add(builder.build());
                        }
                    }
                }
            }
            SpbLog.d(TAG, "Adding data to contacts database");
            try {
                // The batch is applied even when no contact was accepted. Both exception types are
                // only logged, so the restore finishes without reporting the failure to the
                // caller.
                mContext.getContentResolver().applyBatch(
                        ContactsContract.AUTHORITY, operList);
            } catch (RemoteException e) {
                SpbLog.e(TAG, "Remote Exception occurred while adding contacts to database");
            } catch (OperationApplicationException e) {
                SpbLog.e(TAG, "Error in adding contacts to database");
            }
        }
    }

    /**
     * Restore call logs to device
     */
    private void restoreCallLogs() {
        FileInputStream callLogsFIS = null;
        try {
            // XMLParser fills this list. It gets no writer reference here (null), unlike the
            // contacts parse.
            ArrayList<CallLog> callLogList = new ArrayList<CallLog>();
            File callLogfile = new File(mContext.getFilesDir(), "TempCallLogs");
            callLogsFIS = new FileInputStream(callLogfile);
            // An empty file skips parsing and the deletion of existing logs. It is simply deleted
            // in the else branch.
            if (callLogsFIS.available() > 0) {
                InputSource is = new InputSource(callLogsFIS);
                // XMLParser matches local names, which only a namespace-aware parser reports.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                XMLParser parser = new XMLParser(callLogList, null);
                reader.setContentHandler(parser);
                reader.parse(is);
                SpbLog.d(TAG, "Parsing of Call Log XML Finished");

                // first delete existing call logs
                mContext.getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI,
                        null, null);
                Iterator<CallLog> iter = callLogList.iterator();

                // One ContentValues object is reused for every entry. The clear after each insert
                // keeps values from leaking into the next row.
                ContentValues values = new ContentValues();

                while (iter.hasNext()) {
                    SpbLog.d(TAG, "inserting call log entry");
                    CallLog callLog = iter.next();
                    // The backed-up _ID is inserted explicitly, so each restored entry keeps its
                    // saved ID rather than getting a new one from the provider.
                    values.put(android.provider.CallLog.Calls._ID, callLog.getId());
                    values.put(android.provider.CallLog.Calls.NUMBER, callLog.getNumber());
                    values.put(android.provider.CallLog.Calls.DATE, callLog.getDate());
                    values.put(android.provider.CallLog.Calls.DURATION, callLog.getDuration());
                    values.put(android.provider.CallLog.Calls.TYPE, callLog.getType());
                    values.put(android.provider.CallLog.Calls.CACHED_NAME, callLog.getCachedName());
                    values.put(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,
                            callLog.getCachedNumberType());
                    values.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL,
                            callLog.getCachedNumberLabel());
                    mContext.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI,
                            values);
                    values.clear();
                }
                // The temp file is deleted only after every entry has been inserted. A failed
                // delete becomes an IOException that the catch below logs.
                if (!callLogfile.delete()) {
                    throw (new IOException());
                }
            } else { // delete
                if (!callLogfile.delete()) {
                    throw (new IOException());
                }
                SpbLog.d(TAG, "No data available for restore.");
            }
        } catch (SAXException saxException) {
            SpbLog.e(TAG, "Exception in performing restore operation");
        } catch (ParserConfigurationException parserConfigException) {
            SpbLog.e(TAG, "Exception in performing restore operation");
        } catch (FileNotFoundException fileNotFoundException) {
            SpbLog.e(TAG, "Exception in performing restore operation");
        } catch (IOException ioException) {
            SpbLog.e(TAG, "Exception in performing restore operation");
        } finally {
            // Closing happens in its own try block so that a close failure is logged separately
            // from restore errors.
            if (callLogsFIS != null) {
                try {
                    callLogsFIS.close();
                } catch (IOException ioException2) {
                    SpbLog.e(TAG, "Exception in closing output stream for call log file");
                }
            }
        }
    }
}
