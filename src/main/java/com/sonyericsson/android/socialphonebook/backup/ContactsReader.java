/*
 * Builds a backup of the device-local contacts by reading them from the contacts provider and
 * appending each one as XML markup to a private temp file. generateBackupContactsList walks the
 * raw contacts of one fixed account and compares each version with the one held by
 * CurrentContactsIdListManager. For each contact it keeps, it calls the per-kind readers (name,
 * phone, email, notes, addresses, IM, organization), and each reader runs its own provider query
 * filtered by contact id and account name. Built contacts are buffered and flushed through
 * saveContactsToFile when free heap drops under 1 MiB and once more at the end, so one run may
 * append to the file several times. The int result is one of three status constants, chosen by the
 * branches described where they occur.
 */
package com.sonyericsson.android.socialphonebook.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.backup.model.Address;
import com.sonyericsson.android.socialphonebook.backup.model.Contact;
import com.sonyericsson.android.socialphonebook.backup.model.Email;
import com.sonyericsson.android.socialphonebook.backup.model.IM;
import com.sonyericsson.android.socialphonebook.backup.model.Organization;
import com.sonyericsson.android.socialphonebook.backup.model.Phone;
import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for generating the contacts list
 */
class ContactsReader {

    private static final String TAG = "ContactsReader";
    private final ContentResolver mResolver;
    private final Context mContext;
    /**
     * Status codes returned by generateBackupContactsList; RESULT_BACKUP_DONE is returned only
     * when at least one contact was built and every flush of the buffer to the temp file
     * succeeded.
     */
    protected static final int RESULT_BACKUP_DONE = 0;
    protected static final int RESULT_NO_BACKUP = 1;
    protected static final int RESULT_BACKUP_ERROR = 2;

    /**
     * Filters a data query to one aggregate contact id and one account name, bound in that order;
     * used with the phone and email content URIs, which already restrict rows to their own kind.
     */
    private final static String ACCOUNT_AND_ID_SELECTION_CLAUSE =
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
                    ContactsContract.RawContacts.ACCOUNT_NAME + " = ?";

    /**
     * Same filter plus a MIME type as the third argument, for queries on the generic Data URI,
     * whose rows cover every kind; the MIME type selects name, note, address, IM or organization
     * rows.
     */
    private final static String ACCOUNT_ID_AND_MIMETYPE_SELECTION_CLAUSE =
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
                    ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ?";

    /**
     * Keeps the context for file and id-list access and takes its content resolver once; every
     * query below goes through it.
     */
    public ContactsReader(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
    }

    /**
     * This method reads contacts to generate
     * Contact list for backup .Compares the data of
     * RawContacts with the current saved list and generates the backup list
     * if data has changed.
     *
     * @param fullbackup: true to back up every contact regardless of
     *        its saved version, otherwise false.
     *
     * @return status of the backup
     */
    public int generateBackupContactsList(boolean fullbackup) {

        // Only raw contacts of the device-local account are read; the type and name bind to the
        // two args below in that order.
        String selection = RawContacts.ACCOUNT_TYPE + "=? AND "
                + RawContacts.ACCOUNT_NAME + "=?";

        String[] args = new String[]{
                "com.sonyericsson.localcontacts",
                "Phone contacts"};
        // Declared outside the loop because id is reused later when walking the keys of the saved
        // map.
        String id = null;
        String version = null;
        Cursor mCursor = mResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                null, selection, args,
                null);

        // A null cursor means the query itself failed; returning before the try keeps the finally
        // block from calling close on null.
        if (mCursor == null) {
            SpbLog.d(TAG, "Contact list is empty.");
            return RESULT_BACKUP_ERROR;
        }

        boolean emptyBackupList = true;
        CurrentContactsIdListManager currentContactIdList = null;
        try {
            // An account with no raw contacts also ends as RESULT_BACKUP_ERROR, and the finally
            // block still closes the cursor.
            if (mCursor.getCount() <= 0) {
                SpbLog.d(TAG, "Contacts list is empty.");
                return RESULT_BACKUP_ERROR;
            } else {
                // Buffer of built contacts waiting to be written; it is cleared after each
                // successful flush so no contact is written twice.
                ArrayList<Contact> contactList = new ArrayList<Contact>();
                currentContactIdList =
                        CurrentContactsIdListManager.getInstance(mContext);
                // The saved id-to-version data must be loaded before the loop, since each row is
                // checked against it and changed rows are written into its map.
                currentContactIdList.loadIdList(mContext);
                Runtime runtime = Runtime.getRuntime();
                while (mCursor.moveToNext()) {
                    // Rows are keyed by the aggregate CONTACT_ID, not the raw contact id; a row
                    // with no id is skipped without touching the saved list.
                    id = mCursor.getString(mCursor.getColumnIndex(RawContacts.CONTACT_ID));
                    if (TextUtils.isEmpty(id)) {
                        SpbLog.d(TAG, "Invalid contact detected");
                        continue;
                    }
                    version = mCursor.getString(mCursor.getColumnIndex
                            (ContactsContract.RawContacts.VERSION));

                    // In incremental mode a contact whose stored version, once trimmed, equals the
                    // provider's VERSION is left out of the backup and its id is passed to
                    // deleteContact. For example, a stored "3 " and a current "3" match, while "3"
                    // and "4" do not, so the second contact is rebuilt.
                    if (fullbackup == false) {
                        String contactVersion = currentContactIdList.getContactVersion(id);
                        if (contactVersion != null && contactVersion.trim().equals(version)) {
                            SpbLog.d(TAG, "removing id " + id);
                            currentContactIdList.deleteContact(id);
                            continue;
                        }
                    }
                    // Each list reader below returns null only when its query cursor is null, and
                    // saveContactsToFile then skips that whole section for the contact.
                    Contact contact = new Contact();
                    contact.setVersion(version);
                    contact.setId(id);
                    updateContactName(contact);
                    contact.setPhone(getPhoneNumbers(id));
                    contact.setEmail(getEmailAddresses(id));
                    contact.setNotes(getContactNotes(id));
                    contact.setAddresses(getContactAddresses(id));
                    contact.setImAddresses(getIM(id));
                    contact.setOrganization(getContactOrg(id));
                    contactList.add(contact);
                    // Records the new version in the manager's map so a later incremental run can
                    // match it; the put is skipped when the manager holds no map.
                    if (currentContactIdList.getAllContacts() != null) {
                        currentContactIdList.getAllContacts().put(id, version);
                    }
                    // Set as soon as any contact is queued; it decides which of the two exit paths
                    // after the try runs.
                    emptyBackupList = false;

                    /**
                     * Memory is limited,to avoid memory
                     * loss, saving contact after it reaches the memory limit
                     */
                    if (runtime.freeMemory() < 1048576) {
                        SpbLog.d(TAG, "Free memory less than 1M. Saving contacts to temp file ");
                        // A failed save throws into the catch below, which turns it into
                        // RESULT_NO_BACKUP; contacts already appended stay in the temp file.
                        if (saveContactsToFile(contactList)) {
                            contactList.clear();
                        } else {
                            throw new Exception(
                                "No Free memory available. Unable to restore contacts");
                        }
                    }
                }
                if (!contactList.isEmpty()) {
                    // The final batch is flushed here. A write failure at this point ends the run
                    // with RESULT_NO_BACKUP, as a failed low-memory save does.
                    if (!saveContactsToFile(contactList)) {
                        SpbLog.e(TAG, "Unable to save the last contacts to temp file.");
                        return RESULT_NO_BACKUP;
                    }
                    contactList.clear();
                }
            }

        } catch (Exception e) {
            // Any failure in the loop, including a provider error or the low-memory save throw,
            // ends the run as RESULT_NO_BACKUP and skips the id-list handling below.
            SpbLog.e(TAG, "Exception in generating the contacts list.");
            return RESULT_NO_BACKUP;
        } finally {
            // Runs on every path out of the try, including the early returns and the catch.
            mCursor.close();
        }
        // Reached only when no contact was queued, because every row lacked an id or every contact
        // was unchanged; currentContactIdList is non-null here since the paths that leave it null
        // have already returned. The map is taken before loadIdList reloads the saved list, and
        // each key it held is then passed to deleteContact on the reloaded list. If entries
        // remain, the list is saved and RESULT_NO_BACKUP returned; if none remain,
        // RESULT_BACKUP_ERROR is returned.
        if (emptyBackupList == true) {
            /*Check if all contacts are deleted*/
            ConcurrentHashMap<String, String> contactsToBeDeletedList =
                    currentContactIdList.getAllContacts();
            currentContactIdList.loadIdList(mContext);
            if (contactsToBeDeletedList != null) {
                Set<String> s = contactsToBeDeletedList.keySet();
                Iterator<String> iterator = s.iterator();
                while (iterator.hasNext()) {
                    id = iterator.next();
                    currentContactIdList.deleteContact(id);
                }
            }
            if (currentContactIdList.size() > 0) {
                currentContactIdList.saveIdList(mContext);
                return RESULT_NO_BACKUP;
            } else {
                return RESULT_BACKUP_ERROR;
            }

        } else {
            // Changed contacts were written and their new versions placed in the manager's map,
            // but this path does not call saveIdList itself.
            return RESULT_BACKUP_DONE;
        }
    }


    /**
     * This method saves the contacts list to a temporary file.
     * In case of low memory contact list is saved to the temp file.
     *
     * @param contactList
     *            : Current contact list which has to be saved to the file due
     *            to low memory
     */
    @SuppressWarnings("finally")
    private boolean saveContactsToFile(ArrayList<Contact> contactList) {
        SpbLog.d(TAG, "Saving contacts to temp file");
        final String FILENAME = "TempContacts";
        // The file sits in the app's private files directory and is opened in append mode, so each
        // call adds after earlier batches; nothing in this class truncates it.
        File tempFile = new File(mContext.getFilesDir(), FILENAME);
        SpbLog.d(TAG, "length of file is " + tempFile.length());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile, true);
            SpbLog.d(TAG, "fileoutput stream created");
            // The builder is cleared before the first contact and again after each write, so each
            // write carries only one contact's markup.
            XMLBuilder contactsXML = new XMLBuilder();
            contactsXML.clear();
            // Per contact the markup is a Contact element with ID and Name, then one Phone,
            // Address, Email, Im and Organization element for each non-null list, then one Notes
            // tag per note. A list that is empty but not null still writes its opening and closing
            // tags.
            for (Contact currentContact : contactList) {
                contactsXML.addStartingTag("Contact");
                contactsXML.addTag("ID", currentContact.getId());
                contactsXML.addTag("Name", currentContact.getFullName());
                if (currentContact.getPhone() != null) {
                    contactsXML.addStartingTag("Phone");
                    // Number and Type pairs repeat inside a single Phone element for all numbers,
                    // so a reader must pair them by position: two numbers give Number, Type,
                    // Number, Type.
                    for (int iterator = 0; iterator < currentContact.getPhone()
                            .size(); iterator++) {
                        contactsXML.addTag("Number", currentContact.getPhone().get(iterator)
                                .getNumber());
                        contactsXML.addTag("Type", currentContact.getPhone().get(iterator)
                                .getType());
                    }
                    contactsXML.addClosingTag("Phone");
                }

                if (currentContact.getAddresses() != null) {
                    contactsXML.addStartingTag("Address");
                    // Field tags are written in POBox, Street, City, PostalCode, State, Country,
                    // Type order, which differs from the Address constructor order used when
                    // reading.
                    for (int iterator = 0; iterator < currentContact.getAddresses().size(); iterator++) {
                        contactsXML.addTag("POBox", currentContact.getAddresses().get(iterator)
                                .getPoBox());
                        contactsXML.addTag("Street", currentContact.getAddresses().get(iterator)
                                .getStreet());
                        contactsXML.addTag("City", currentContact.getAddresses().get(iterator)
                                .getCity());
                        contactsXML.addTag("PostalCode", currentContact.getAddresses()
                                .get(iterator).getPostalCode());
                        contactsXML.addTag("State", currentContact.getAddresses().get(iterator)
                                .getState());
                        contactsXML.addTag("Country", currentContact.getAddresses().get(iterator)
                                .getCountry());
                        contactsXML.addTag("Type", currentContact.getAddresses().get(iterator)
                                .getType());
                    }
                    contactsXML.addClosingTag("Address");
                }
                if (currentContact.getEmail() != null) {
                    contactsXML.addStartingTag("Email");
                    for (int iterator = 0; iterator < currentContact.getEmail().size(); iterator++) {
                        // Email and Im both use an Address child tag; for Im it holds the handle
                        // read from DATA1.
                        contactsXML.addTag("Address", currentContact.getEmail().get(iterator)
                                .getAddress());
                        contactsXML.addTag("Type", currentContact.getEmail().get(iterator)
                                .getType());
                    }
                    contactsXML.addClosingTag("Email");
                }
                if (currentContact.getImAddresses() != null) {
                    contactsXML.addStartingTag("Im");
                    for (int iterator = 0; iterator < currentContact.getImAddresses().size(); iterator++) {
                        contactsXML.addTag("Address", currentContact.getImAddresses().get(iterator)
                                .getName());
                        contactsXML.addTag("Protocol", currentContact.getImAddresses()
                                .get(iterator).getProtocol());
                        contactsXML.addTag("Type", currentContact.getImAddresses().get(iterator)
                                .getType());
                    }
                    contactsXML.addClosingTag("Im");
                }
                if (currentContact.getOrganization() != null) {
                    contactsXML.addStartingTag("Organization");
                    for (int iterator = 0; iterator < currentContact.getOrganization().size(); iterator++) {
                        contactsXML.addTag("Title", currentContact.getOrganization().get(iterator)
                                .getTitle());
                        contactsXML.addTag("Name", currentContact.getOrganization()
                                .get(iterator).getOrganization());
                        contactsXML.addTag("Type", currentContact.getOrganization()
                                .get(iterator).getType());
                    }
                    contactsXML.addClosingTag("Organization");
                }
                if (currentContact.getNotes() != null) {
                    for (int iterator = 0; iterator < currentContact.getNotes().size(); iterator++) {
                        contactsXML.addTag("Notes", currentContact.getNotes().get(iterator));
                    }
                }
                contactsXML.addClosingTag("Contact");
                SpbLog.d(TAG, contactsXML.getXMLDocument());
                // Each contact is encoded as UTF-8 and written as soon as it is built, so an
                // IOException midway leaves the earlier contacts of the batch in the file.
                fos.write(contactsXML.getXMLDocument().getBytes("UTF-8"));
                SpbLog.d(TAG, "bytes written to file");
                contactsXML.clear();
            }
            return true;
        } catch (IOException e) {
            SpbLog.e(TAG, "Contacts Backup file not generated");
            return false;
        } finally {
            // fos is still null at this point if opening the stream failed.
            ContactsBackupAgent.closeOutputStream(fos);
        }
    }

    /**
     * This method returns the phone numbers of the contact.
     * @return arraylist of all the phone numbers of contact
     *
     * @param id
     *            : id of the contact
     */
    protected ArrayList<Phone> getPhoneNumbers(String id) {
        // Reads every phone row of this contact in the local account. The number comes from DATA1
        // and the type from DATA2, read as a string.
        Cursor mPhoneCursor = mResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ACCOUNT_AND_ID_SELECTION_CLAUSE,
                new String[] {id, "Phone contacts"},
                null);
        ArrayList<Phone> phoneList = null;
        // A null cursor yields null instead of an empty list; on an exception the rows read so far
        // are returned and the cursor is still closed.
        if (mPhoneCursor != null) {
            phoneList = new ArrayList<Phone>();
            try {
                while (mPhoneCursor.moveToNext()) {
                    String phoneNumber = mPhoneCursor.getString(mPhoneCursor
                            .getColumnIndex(RawContacts.Data.DATA1));
                    String phoneType = mPhoneCursor.getString(mPhoneCursor
                            .getColumnIndex(RawContacts.Data.DATA2));
                    Phone phone = new Phone(phoneNumber, phoneType);
                    phoneList.add(phone);
                }
            } catch (Exception e) {
                SpbLog.e(TAG, "Exception in fetching phone numbers.");
                return phoneList;
            } finally {
                mPhoneCursor.close();
            }
        }
        return phoneList;
    }

    /**
     * This method updates the name details of the contact
     *
     * @param contact
     *            : contact whose name details are filled in
     */
    private void updateContactName(Contact contact) {
        String[] whereParameters = new String[] {
                contact.getId(),
                "Phone contacts",
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        };

        // Only StructuredName rows of this contact are queried. If there are none, the contact's
        // name fields stay unset.
        Cursor nameCursor = mResolver.query(Data.CONTENT_URI, null,
                ACCOUNT_ID_AND_MIMETYPE_SELECTION_CLAUSE, whereParameters, null);
        if (nameCursor != null) {
            try {
                // moveToLast means that when a contact has several name rows, the last one
                // supplies every field.
                if (nameCursor.moveToLast()) {
                    // The columns follow the StructuredName aliases: DATA4 prefix, DATA2 given,
                    // DATA5 middle, DATA3 family and DATA6 suffix.
                    contact.setPrefix(nameCursor.getString(nameCursor.getColumnIndex(Data.DATA4)));
                    contact.setGivenName(
                            nameCursor.getString(nameCursor.getColumnIndex(Data.DATA2)));
                    contact.setMiddleName(
                            nameCursor.getString(nameCursor.getColumnIndex(Data.DATA5)));
                    contact.setFamilyName(
                            nameCursor.getString(nameCursor.getColumnIndex(Data.DATA3)));
                    contact.setSuffix(nameCursor.getString(nameCursor.getColumnIndex(Data.DATA6)));
                }
            } catch (Exception e) {
                SpbLog.e(TAG, "Exception in fetching contact Adresses.");
            } finally {
                nameCursor.close();
            }

        }
    }

    /**
     * This method returns the email address list of the contact
     * @return arraylist of all the email address of contact
     *
     * @param id
     *            : id of the contact
     */
    protected ArrayList<Email> getEmailAddresses(String id) {
        // Follows the same pattern as getPhoneNumbers: DATA1 is the address and DATA2 the type. It
        // returns null for a null cursor and a partial list on an exception.
        Cursor mEmailCursor = mResolver
                .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ACCOUNT_AND_ID_SELECTION_CLAUSE,
                        new String[] {id,
                                "Phone contacts" },
                        null);
        ArrayList<Email> emailAddressList = null;
        if (mEmailCursor != null) {
            emailAddressList = new ArrayList<Email>();
            try {
                while (mEmailCursor.moveToNext()) {
                    Email emailAddr = new Email(
                            mEmailCursor.getString(mEmailCursor
                                    .getColumnIndex(RawContacts.Data.DATA1)),
                            mEmailCursor.getString(mEmailCursor
                                    .getColumnIndex(RawContacts.Data.DATA2)));
                    emailAddressList.add(emailAddr);
                }

            } catch (Exception e) {
                SpbLog.e(TAG, "Exception in fetching email addresses.");
                return emailAddressList;
            } finally {
                mEmailCursor.close();
            }

        }
        return emailAddressList;
    }

    /**
     * This method returns the notes of the contact
     *
     * @param id
     *            : id of the contact
     */
    private ArrayList<String> getContactNotes(String id) {
        String contactNote = null;
        // Queries Note rows through the generic Data URI, so the MIME type argument selects them.
        Cursor mNoteCursor = mResolver.query(ContactsContract.Data.CONTENT_URI,
                null,
                ACCOUNT_ID_AND_MIMETYPE_SELECTION_CLAUSE,
                new String[] {
                        id, "Phone contacts",
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE }, null);
        ArrayList<String> contactNoteList = null;
        if (mNoteCursor != null) {
            contactNoteList = new ArrayList<String>();
            try {
                // Only the first note row is read, so a contact yields at most one note; an empty
                // note string is dropped, which leaves an empty list.
                if (mNoteCursor.moveToNext()) {
                    contactNote = mNoteCursor.getString(
                            mNoteCursor.getColumnIndex(Data.DATA1));
                    if (contactNote.length() > 0) {
                        contactNoteList.add(contactNote);
                    }
                }
            } catch (Exception e) {
                SpbLog.e(TAG, "Exception in fetching contact notes.");
                return contactNoteList;
            } finally {
                mNoteCursor.close();
            }

        }

        return contactNoteList;
    }

    /**
     * This method returns the address of the contact
     *
     * @param id
     *            : id of the contact
     */
    private ArrayList<Address> getContactAddresses(String id) {
        String poBox = null;
        String street = null;
        String city = null;
        String state = null;
        String postalCode = null;
        String country = null;
        String type = null;
        Cursor mAddrCursor = mResolver
                .query(ContactsContract.Data.CONTENT_URI, null,
                        ACCOUNT_ID_AND_MIMETYPE_SELECTION_CLAUSE,
                        new String[] {id,
                                "Phone contacts",
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },
                        null);
        ArrayList<Address> addrList = null;
        if (mAddrCursor != null) {
            addrList = new ArrayList<Address>();
            try {
                // Every postal row becomes one Address, with REGION stored as the state. The
                // constructor takes poBox, street, city, state, postalCode, country, type in that
                // order.
                while (mAddrCursor.moveToNext()) {
                    poBox = mAddrCursor.getString(mAddrCursor
                            .getColumnIndex(StructuredPostal.POBOX));
                    street = mAddrCursor.getString(mAddrCursor
                            .getColumnIndex(StructuredPostal.STREET));
                    city = mAddrCursor.getString(mAddrCursor
                            .getColumnIndex(StructuredPostal.CITY));
                    state = mAddrCursor.getString(mAddrCursor
                            .getColumnIndex(StructuredPostal.REGION));
                    postalCode = mAddrCursor.getString(mAddrCursor
                            .getColumnIndex(StructuredPostal.POSTCODE));
                    country = mAddrCursor.getString(mAddrCursor
                            .getColumnIndex(StructuredPostal.COUNTRY));
                    type = mAddrCursor.getString(mAddrCursor
                            .getColumnIndex(StructuredPostal.TYPE));
                    final Address addr = new Address(poBox, street, city, state, postalCode,
                            country, type);
                    addrList.add(addr);
                }

            } catch (Exception e) {
                SpbLog.e(TAG, "Exception in fetching contact Adresses.");
                return addrList;
            } finally {
                mAddrCursor.close();
            }

        }
        return addrList;
    }

    /**
     * This method returns the IM address of the contact
     *
     * @param id
     *            : id of the contact
     */
    private ArrayList<IM> getIM(String id) {
        String protocol = null;
        String name = null;
        String type = null;
        Cursor mIMCursor = mResolver
                .query(ContactsContract.Data.CONTENT_URI, null,
                        ACCOUNT_ID_AND_MIMETYPE_SELECTION_CLAUSE,
                        new String[] {id,
                                "Phone contacts",
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE }, null);
        ArrayList<IM> imList = null;
        if (mIMCursor != null) {
            imList = new ArrayList<IM>();
            try {
                // DATA1 is the handle, DATA2 the type and DATA5 the protocol.
                while (mIMCursor.moveToNext()) {
                    name = mIMCursor.getString(mIMCursor
                            .getColumnIndex(RawContacts.Data.DATA1));
                    type = mIMCursor.getString(mIMCursor
                            .getColumnIndex(RawContacts.Data.DATA2));
                    protocol = mIMCursor.getString(mIMCursor
                            .getColumnIndex(RawContacts.Data.DATA5));
                    // Rows with an empty handle are dropped, so the list may be empty even when IM
                    // rows exist.
                    if (name.length() > 0) {
                        IM imAddr = new IM(name, type, protocol);
                        imList.add(imAddr);
                    }
                }
            } catch (Exception e) {
                SpbLog.e(TAG, "Exception in fetching contact IM adresses.");
                return imList;
            } finally {
                mIMCursor.close();
            }

        }
        return imList;
    }

    /**
     * This method returns organization details for the contact.
     *
     * @param id
     *            : id of the contact
     */
    private ArrayList<Organization> getContactOrg(String id) {
        Cursor mOrgCursor = mResolver
                .query(ContactsContract.Data.CONTENT_URI, null,
                        ACCOUNT_ID_AND_MIMETYPE_SELECTION_CLAUSE,
                        new String[] {id,
                                "Phone contacts",
                                ContactsContract.CommonDataKinds.Organization.
                                CONTENT_ITEM_TYPE }, null);
        ArrayList<Organization> organizationList = null;
        if (mOrgCursor != null) {
            organizationList = new ArrayList<Organization>();
            try {
                while (mOrgCursor.moveToNext()) {
                    // DATA1 is the company name, DATA4 the title and DATA2 the type.
                    String organisationName = mOrgCursor.getString(mOrgCursor
                            .getColumnIndex(RawContacts.Data.DATA1));
                    String title = mOrgCursor.getString(mOrgCursor
                            .getColumnIndex(RawContacts.Data.DATA4));
                    String type = mOrgCursor
                            .getString(mOrgCursor.getColumnIndex(RawContacts.Data.DATA2));
                    // A row is kept unless both company and title are empty. A company with no
                    // title is kept, a title with no company is kept, and a row with neither is
                    // skipped.
                    if (!(TextUtils.isEmpty(organisationName) && TextUtils
                            .isEmpty(title))) {
                        Organization org = new Organization();
                        org.setOrganization(organisationName);
                        org.setTitle(title);
                        org.setType(type);
                        organizationList.add(org);
                    }

                }
            } catch (Exception e) {
                SpbLog.e(TAG, "Exception in fetching self contact organization details.");
                return organizationList;
            } finally {
                mOrgCursor.close();
            }

        }

        return organizationList;
    }
}
