package com.sonyericsson.android.socialphonebook.smartsearch;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * This :class: describe the used column keys for the smart search.
 */
public class SmartSearchColumns {

    /** Provider info. */
    public static final String AUTHORITY = "com.sonyericsson.android.smartsearch";
    /** The content:// style URL for the smartsearch data */
    private static final Uri CONTENT_URI_BASE = Uri.parse("content://" + AUTHORITY);

    /**
     * CONTENT_TYPE and CONTENT_ITEM_TYPE both use this item prefix and end up as the same string.
     */
    private static final String ITEM_TYPE_BASE = "vnd.android.cursor.item/";

    /** Smart search permission */
    public static final String PERMISSION = "com.sonyericsson.permission.SMARTSEARCH";

    /**
     * Describe the digitized data keys.
     */
    public static class DigitizedData implements BaseColumns {
        /** The mime type of a URI directory of a contact. */
        public static final String CONTENT_TYPE = ITEM_TYPE_BASE + "smartsearch-digitized_data";

        /** The mime type of a URI for a single smartsearch entry. */
        public static final String CONTENT_ITEM_TYPE = ITEM_TYPE_BASE
        + "smartsearch-digitized_data";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(CONTENT_URI_BASE,
                DigitizedData.PATH);

        /**
         * The id of the contact.
         */
        public static final String CONTACT_ID = "contact_id";

        /**
         * The id of the raw contact.
         */
        public static final String RAW_CONTACT_ID = "raw_contact_id";

        /**
         * The display name for this contact;
         */
        public static final String DISPLAY_NAME = "display_name";

        /**
         * 需要DIGITIZED的名字;
         */
        public static final String DIGITIZED_KEY = "digitized_key";

        public static final String LOCALE = "locale";

        public static final String TYPE = "type";

        /**
         * These indexes follow the order returned by getProjection(); a change to one must be made
         * in the other.
         */
        public static final int DIGITIZED_DATA_ID_COLUMN_INDEX = 0;

        public static final int DIGITIZED_DATA_CONTACT_ID_COLUMN_INDEX = 1;
        public static final int DIGITIZED_DATA_RAW_CONTACT_ID_COLUMN_INDEX = 2;
        public static final int DIGITIZED_DATA_DISPLAY_NAME_COLUMN_INDEX = 3;
        public static final int DIGITIZED_DATA_KEY_INDEX = 4;
        public static final int DIGITIZED_DATA_LOCALE_COLUMN_INDEX = 5;
        public static final int DIGITIZED_DATA_TYPE_COLUMN_INDEX = 6;

        /**
         * The name of this table.
         */
        public static final String TABLE_NAME = "digitized_data";
        /** Url segment for the path of digitized data */
        protected static final String PATH = "digitized_data";
        /** Url segment for the path of a single id of the digitized data */
        protected static final String ID_PATH = "digitized_data/#";
        /**
         * Each column maps to itself, so only these seven names can be projected through the map.
         */
        protected static final HashMap<String, String> sProjectionMap
        = new HashMap<String, String>();

        static {
            sProjectionMap.put(_ID, _ID);
            sProjectionMap.put(CONTACT_ID, CONTACT_ID);
            sProjectionMap.put(RAW_CONTACT_ID, RAW_CONTACT_ID);
            sProjectionMap.put(DISPLAY_NAME, DISPLAY_NAME);
            sProjectionMap.put(DIGITIZED_KEY, DIGITIZED_KEY);
            sProjectionMap.put(LOCALE, LOCALE);
            sProjectionMap.put(TYPE, TYPE);
        }

        /**
         * Returns the query projection for the digitized data table.
         *
         * @return the projection.
         */
        public static String[] getProjection() {
            // A new array on every call, in the order the *_COLUMN_INDEX constants assume.
            return new String[] {
                    _ID, CONTACT_ID, RAW_CONTACT_ID, DISPLAY_NAME, DIGITIZED_KEY, LOCALE, TYPE
            };
        }
    }

}
