/*
 * Holds the shared constants for smart search: the service start actions, account and digit-type
 * codes, result types, and column positions together with the projections those positions index.
 * The contact column indices 0 to 9 must stay in the same order as CONTACT_DATA_PROJECTION, and
 * index 10 must match CONTACT_DATA_JP_PROJECTION, because TinyContactsCursor and other readers
 * fetch values by position rather than by name.
 */
package com.sonyericsson.android.socialphonebook.smartsearch;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * Smart search contants
 */
public class SmartSearchContants {

    // Intent action
    public static final String SMART_SEARCH_CACHING_SERVICE_ACTION =
        "com.sonyericsson.android.socialphonebook.smartsearch.SmartSearchCachingService.START";
    /**
     * Action string for starting the name convert service; it is kept beside the caching service
     * action so both intents are built from one place.
     */
    public static final String NANE_CONVERT_SERVICE_ACTION =
        "com.sonyericsson.android.smartsearch.NameConvertService.START";

    // Account tpye
    public static final int ACCOUNT_TYPE_ADN = 0;
    /**
     * TinyContactsCursor maps an account type string to these codes, and any account that is not
     * ADN, including a null type, becomes ACCOUNT_TYPE_OTHERS.
     */
    public static final int ACCOUNT_TYPE_OTHERS = 1;

    // Digits type
    public static final int DIGITS_TYPE_LATIN = 0x01;
    /**
     * Each digit type is a separate single bit (1, 2, 4, 8, 16, 32), so several can be OR-ed into
     * one mask; for example LATIN | CJK_PINYIN gives 3, and a bitwise AND tests for one of them.
     */
    public static final int DIGITS_TYPE_CJK_PINYIN = 0x01 << 1;
    public static final int DIGITS_TYPE_CJK_STROKE = 0x01 << 2;
    public static final int DIGITS_TYPE_CJK_BOPOMOFO = 0x01 << 3;
    public static final int DIGITS_TYPE_CJK_KOREA = 0x01 << 4;
    public static final int DIGITS_TYPE_CJK_JAPAN = 0x01 << 5;

    // Contact data column index
    public static final int CONTACT_DATA_ID_COLUMN_INDEX = 0;
    /**
     * Positions 0 to 9 follow the order of CONTACT_DATA_PROJECTION below; TinyContactsCursor
     * switches on these values in getString and getLong, so reordering the projection without
     * these indices would return the wrong fields.
     */
    public static final int CONTACT_DATA_PHONE_TYPE_COLUMN_INDEX = 1;
    public static final int CONTACT_DATA_PHONE_LABEL_COLUMN_INDEX = 2;
    public static final int CONTACT_DATA_PHONE_NUMBER_COLUMN_INDEX = 3;
    public static final int CONTACT_DATA_DISPLAY_NAME_COLUMN_INDEX = 4;
    public static final int CONTACT_DATA_CONTACT_ID_COLUMN_INDEX = 5;
    public static final int CONTACT_DATA_PHOTO_ID_COLUMN_INDEX = 6;
    public static final int CONTACT_DATA_ACCOUNT_TYPE_COLUMN_INDEX = 7;
    /**
     * Presence information about the contact.
     */
    public static final int CONTACT_DATA_CONTACT_PRESENCE_CONLUMN_INDEX = 8;
    /**
     * Accruate contact link,using it to get contact uri info
     */
    public static final int CONTACT_DATA_LOOKUP_KEY_CONLUMN_INDEX = 9;
    /**
     * Phonetic name for Japanese Kana sort columns.
     */
    public static final int CONTACT_DATA_PHONETIC_NAME_CONLUMN_INDEX = 10;
    /**
     * Match name or phonetic name pattern index .
     */
    public static final int CONTACT_MATCH_NAME_PATTERN_INDEX = 11;

    // Result type column index
    public static final int RESULT_TYPE_COLUMN_INDEX = 11;
    // Result type
    public static final int RESULT_TYPE_CONTACT_MATCH_NAME = 0;
    /**
     * These result type codes tell name matches, number matches and unsaved call log rows apart;
     * index 11 lies past the last column of both contact projections.
     */
    public static final int RESULT_TYPE_CONTACT_MATCH_NUMBER = 1;
    public static final int RESULT_TYPE_UNSAVED_CALL_LOG = 2;

    // Unsaved cal log column index
    public static final int UNSAVED_CALL_LOG_ID_COLUMN_INDEX = 0;
    /**
     * These indices follow the order of UNSAVED_CALL_LOG_PROJECTION: id, number, date, duration,
     * type.
     */
    public static final int UNSAVED_CALL_LOG_NUMBER_COLUMN_INDEX = 1;
    public static final int UNSAVED_CALL_LOG_DATE_COLUMN_INDEX = 2;
    public static final int UNSAVED_CALL_LOG_DURATION_COLUMN_INDEX = 3;
    public static final int UNSAVED_CALL_LOG_TYPE_COLUMN_INDEX = 4;

    /* Unsaved call log ContentResolver input parameters */
    static final String[] UNSAVED_CALL_LOG_PROJECTION = new String[] {
            android.provider.CallLog.Calls._ID,
            android.provider.CallLog.Calls.NUMBER,
            android.provider.CallLog.Calls.DATE,
            android.provider.CallLog.Calls.DURATION,
            android.provider.CallLog.Calls.TYPE
    };

    /* Contacts ContentResolver input parameters */
    static final String[] CONTACT_DATA_PROJECTION = new String[] {
        Phone._ID, // 0
        Phone.TYPE, // 1
        Phone.LABEL, // 2
        Phone.NUMBER, // 3
        Phone.DISPLAY_NAME_PRIMARY, // 4
        Data.CONTACT_ID, // 5
        Phone.PHOTO_ID, // 6
        RawContacts.ACCOUNT_TYPE, // 7
        Data.CONTACT_PRESENCE, // 8 // presence.
        Contacts.LOOKUP_KEY, // 9

    };

    /**
     * Contacts ContentResolver input parameters,Only for Japanese
     */
    static final String[] CONTACT_DATA_JP_PROJECTION = new String[] {
        Phone._ID, // 0
        Phone.TYPE, // 1
        Phone.LABEL, // 2
        Phone.NUMBER, // 3
        Phone.DISPLAY_NAME_PRIMARY, // 4
        Phone.CONTACT_ID, // 5
        Phone.PHOTO_ID, // 6
        RawContacts.ACCOUNT_TYPE, // 7
        Data.CONTACT_PRESENCE, // 8
        Contacts.LOOKUP_KEY, // 9
        Phone.PHONETIC_NAME,// 10
    };
}
