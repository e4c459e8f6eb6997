package com.sonyericsson.android.socialphonebook.legacy;

/**
 *
 * Intent actions and extras used for contacts import, export and backup.
 *
 */
public class ImportIntents {

    /**
     * @hide
     */
    public static final String CONTACTS_IMPORT_ACTION_BASE = "com.sonyericsson"
            + ".android.contactsimport.action";

    /**
     * @hide
     */
    public static final String CONTACTS_IMPORT_PACKAGE = "com.sonyericsson."
            + "android.contactsimport";

    /**
     * @hide
     */
    public static final String BACKUP_MENU_ACTION = CONTACTS_IMPORT_ACTION_BASE
            + ".BACKUP";

    /**
     * @hide
     */
    public static final String SEND_VCARD_LIST_ACTION = CONTACTS_IMPORT_ACTION_BASE
            + ".SEND_VCARD_LIST";

    /**
     * Broadcast when the SIM contacts are ready to be read.
     * @hide
     */
    public static final String SPB_INTENT_SIM_CONTACTS_READY = "com.sonyericsson.simcontacts.SIM_CONTACTS_READY";

    /**
     * @hide
     */
    public static final int SIM_TARGET = 0;

    /**
     * @hide
     */
    public static final int SD_TARGET = 1;

    /**
     * @hide
     */
    public static final String EXTRA_CHOOSE_TITLE = "choose_title";

    /**
     * @hide
     */
    public static final String EXTRA_SIM_CONTACTS = "sim_contacts";

    /**
     * @hide
     */
    public static final String EXTRA_CONTACTS_ID = "contacts_id";

    /**
     * @hide
     */
    public static final String SPB_INTENT_EXTRA_BASE = "com.sonyericsson.android.socialphonebook.intent.extra";

    /**
     * @hide
     */
    public static final String EXTRA_MYSELF_NUMBER = SPB_INTENT_EXTRA_BASE + ".MYSELF_NUMBER";

    /**
     * @hide
     */
    public static final String EXTRA_MYSELF_PHOTO_ID = SPB_INTENT_EXTRA_BASE + ".MYSELF_PHOTO_ID";

    /**
     * @hide
     */
    public static final String EXTRA_MYSELF_CONTACTS_ID = SPB_INTENT_EXTRA_BASE + ".MYSELF_CONTACTS_ID";

    /**
     * @hide
     */
    public static final String SEND_VCARD_ACTION = "com.sonyericsson.android.socialphonebook.action.SEND_VCARD";

    /**
     * @hide
     */
    public static final String EXTRA_CONTACTS_BUNDLE = SPB_INTENT_EXTRA_BASE + ".CONTACTS_BUNDLE";

    /**
     * @hide
     */
    public static final String EXTRA_ACCOUNT_TYPE = "account_type";

    /**
     * @hide
     */
    public static final String EXTRA_ACCOUNT_NAME = "account_name";

    /**
     * @hide
     */
    public static final int IMPORT_PROCESS = 0;

    /**
     * @hide
     */
    public static final int EXPORT_PROCESS = 1;
    /**
     * @hide
     */
    public static final String EXTRA_BACKUP_PROCESS = SPB_INTENT_EXTRA_BASE + ".BACKUP_PROCESS";

    /**
     * @hide
     */
    public static final String EXTRA_BACKUP_TARGET = SPB_INTENT_EXTRA_BASE + ".BACKUP_TARGET";

    /**
     * Whether a progress bar is displayed for the process given by
     * EXTRA_BACKUP_PROCESS.
     * e.g),
     * putExtra(EXTRA_DISPLAY_PROGRESS, true);
     *
     * @hide
     */
    public static final String EXTRA_DISPLAY_PROGRESS = "display_progress";

    /**
     * @hide
     */
    public static final String EXTRA_SOURCE_ID = "source_id";

    /**
     * @hide
     */
    public static final String EXTRA_CONTACT_ID = "contact_id";

    /**
     * @hide
     */
    public static final String EXTRA_RAW_CONTACT_ID = "raw_contact_id";
}
