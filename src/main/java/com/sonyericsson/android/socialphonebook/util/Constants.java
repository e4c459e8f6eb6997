package com.sonyericsson.android.socialphonebook.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Defines Constants that are centrally used by the Contacts activity.
 * The purpose of this class is to share some constants between the Contacts
 * activities and some extracted groups of code in separate classes.
 *
 */
public class Constants {

    // MIME-type used when storing a video chat address.
    public static final String MIME_TYPE_VIDEO_CHAT =
            "vnd.android.cursor.item/video-chat-address";

    // Extra key for a photo bitmap.
    public static final String EXTRA_PHOTO_BITMAP =
        "photo_bitmap";

    // Temporary picture uri
    public static final Uri TEMP_PICTURE_URI = Uri
            .fromFile(new File(Environment.getExternalStorageDirectory(),
                    ".tempContactImg.jpg"));

    // MIME-type used when storing sms address.
    public static final String MIME_SMS_ADDRESS = "vnd.android.cursor.item/sms-address";

    // Uri schemes.
    public static final String SCHEME_MAILTO = "mailto";
    /**
     * "smsto" and "sms" are separate schemes and are not interchangeable as constants.
     */
    public static final String SCHEME_SMSTO = "smsto";
    public static final String SCHEME_SMS = "sms";
    public static final String SCHEME_IMTO = "imto";
    /**
     * CommonCodeUtil.getCallIntent chooses between tel and sip for each number it dials.
     */
    public static final String SCHEME_TEL = "tel";
    public static final String SCHEME_SIP = "sip";

    // Key for the import guide show state.
    public static final String IMPORTGUIDE_SHOWSTATE_KEY =
        "com.sonyericsson.android.socialphonebook.showImportGuide";

    // Import guide show state values: yes or no (integer)
    public static final int IMPORTGUIDE_SHOWSTATE_VALUE_YES = 1;
    /**
     * The show state is stored as an integer, so readers must compare against these two values
     * rather than a boolean.
     */
    public static final int IMPORTGUIDE_SHOWSTATE_VALUE_NO = 0;

    // SIM id key for ImportGuide
    public static final String IMPORTGUIDE_SIMID_KEY =
        "com.sonyericsson.android.socialphonebook.simId";

    // Keys for picked group data
    public static final String KEY_PICK_GROUP_URI =
        "group_uri";
    /**
     * Extra keys for a picked group; the sender and receiver of the group data must use the same
     * strings.
     */
    public static final String KEY_PICK_GROUP_MEMBER_IDS =
        "group_member_ids";
    public static final String KEY_PICK_GROUP_ACCOUNT_NAME =
        "group_account_name";
    public static final String KEY_PICK_GROUP_ACCOUNT_TYPE =
        "group_account_type";

    // Subactivity request codes that keep track it's result belongs to.
    public static final int SUBACTIVITY_PICK_EMAIL_CONTACTS = 5;
    /**
     * Request codes must differ from each other, so each returned result can be matched to its
     * request.
     */
    public static final int SUBACTIVITY_PICK_MESSAGE_CONTACTS = 4;

    /**
     * Table name for calls
     */
    public static final String TABLE_NAME_CALLS = "calls";

    // Tag used for performance log's.
    public static final String PERFORMANCE_TAG = "ContactsPerf";

    // Tag used for strict mode log's.
    public static final String STRICT_MODE_TAG = "ContactsStrictMode";

    // Identifier for the expandable view in the Edit Contact label button dialog.
    public static final int EDIT_CONTACT_LABEL_BUTTON_DIALOG_EXPANDABLE_VIEW_ID = 99999;

    // Identifier for the tabs which is shown in the UI
    public static final int TAB_IND_CONTACTS = 0;
    /**
     * Tab indices are consecutive from 0.
     */
    public static final int TAB_IND_DIALER = 1;
    public static final int TAB_IND_FAVORITES = 2;

    public static final String FRAGMENT_MANAGER_TAG = "ContactsFragmentManager";
    public static final String LOADER_MANAGER_TAG = "ContactsLoaderManager";
}
