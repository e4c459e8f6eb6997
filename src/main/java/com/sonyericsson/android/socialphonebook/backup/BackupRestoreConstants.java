package com.sonyericsson.android.socialphonebook.backup;

/**
 * This class holds all the Constants for data backup and data restore
 */
final class BackupRestoreConstants {

    /**
     * Key for Backup Call Logs data
     */
    public static final String CALL_KEY = "KEY_CALL_LOGS";

    /**
     * Name for temp Call logs file
     */
    public static final String TEMP_FILE_CALLLOG = "TempCallLogs";

    /**
     * Delimiter string for the version file
     */
    public static final String VERSION_FILE_DELIMITER = "\n";

    /**
     * Account name for backup restore operation
     */
    public static final String ACCOUNT_NAME = "Phone contacts";

    /**
     * Account type for backup restore operation
     */
    public static final String ACCOUNT_TYPE = "com.sonyericsson.localcontacts";

    /**
     * Key for backup of versioning data.
     */
    public static final String VERSION_KEY = "VERSION_KEY";

    /**
     * File name for saving state of device contacts
     */
    public static final String CONTACTS_STATE_FILE_NAME = "contacts_state";

    /**
     * Key for backup of contacts.
     */
    public static final String CONTACTS_KEY = "KEY_CONTACTS";

    /**
     * Temporary file for backup of Contacts data.
     */
    public static final String TEMP_FILE_CONTACTS = "TempContacts";

    /**
     * Buffer size for Reading / Writing data from one file to another. 4Kb
     */
    public static final int BUFF_SIZE = 4096;

    /**
     * Maximum number of consecutive incremental backup allowed. After which, it is required
     * to take a fresh backup
     * @hide
     */
    public static final int MAX_ALLOWED_INCREMENTAL_BACKUP_ITERATIONS = 50;

    /**
     * Maximum numbers contacts to restore at once.
     * @hide
     */
    public static final int MAXIMUM_CONTACTS_RESTORE_ATONCE = 25;

    /**
     * The minimum free memory required in the internal storage for backup. Set to 1MB.
     */
    public static final long MINIMUM_FREE_MEMORY = 1024 * 1024;

    /**
     * This interface represents XML Conatansts to be used
     * during creation of classes implementing this constants.
     * @hide
     */
    interface XMLConstants {

        /**
         * Shared by contact and call-log XML through the interfaces that extend this one. Tag
         * names are written into the data uploaded to the backup server, so renaming one leaves
         * entities stored earlier under the old name.
         */
        public static final String ID_TAG = "ID";

        /**
         * In call-log XML this tag carries the cached caller name.
         */
        public static final String NAME_TAG = "Name";

        public static final String NUMBER_TAG = "Number";

        /**
         * In call-log XML this holds the int type column written as a decimal string by
         * String.valueOf.
         */
        public static final String TYPE_TAG = "Type";

        public static final String XML_DEFINITION
            = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    }

    /**
     * This interface represents the constants to be used
     * for creation of Contact data in XML format
     * @hide
     */
    interface ContactsXMLConstants extends XMLConstants {

        /**
         * On restore, this single root wraps the contents of every numbered contacts entity,
         * written one after another.
         */
        public static final String CONTACT_LIST_TAG
            = "ContactList";

        public static final String CONTACT_DATA_TAG
            = "Contact";

        public static final String TITLE_TAG
            = "Title";

        public static final String PHONE_TAG
            = "Phone";

        public static final String EMAIL_TAG
            = "Email";

        public static final String ORGANIZATION_TAG
            = "Organization";

        public static final String ADDRESS_TAG
            = "Address";

        public static final String IM_TAG
            = "Im";

        public static final String NOTES_TAG
            = "Notes";

        public static final String STREET_TAG
            = "Street";

        public static final String POBOX_TAG
            = "POBox";

        public static final String CITY_TAG
            = "City";

        public static final String POSTAL_CODE_TAG
            = "PostalCode";

        public static final String STATE_TAG
            = "State";

        public static final String COUNTRY_TAG
            = "Country";

        public static final String IM_PROTOCOL_TAG
            = "Protocol";
    }

    /**
     * This interface represents the constants to be used for
     * creation of call log data in XML format.
     * @hide
     */
    interface CallLogXMLConstants extends XMLConstants {

        /**
         * Root of the call-log file, holding one Call element per provider row. Each Call holds
         * ID, Number, Date, Duration, Type, New, Name, NumberType and NumberLabel, in that order.
         */
        public static final String CALL_LIST_TAG
            = "CallLogList";

        public static final String CALL_TAG
            = "Call";

        public static final String DATE_TAG
            = "Date";

        public static final String DURATION_TAG
            = "Duration";

        /**
         * Holds the NEW column of the call log, read as a string.
         */
        public static final String NEW_CALL_TAG
            = "New";

        public static final String NUMBER_TYPE_TAG
            = "NumberType";

        public static final String NUMBER_LABEL_TAG
            = "NumberLabel";
    }
}
