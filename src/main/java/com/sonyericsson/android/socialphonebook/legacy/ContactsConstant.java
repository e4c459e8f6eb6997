package com.sonyericsson.android.socialphonebook.legacy;

/*
 * This class contains constants mirroring the contacts provider's
 * ContactsContract columns and intents.
 */

public class ContactsConstant {
    //
    // ContactsContract
    //

    /**
     * The Contacts table contains all the contacts on a device.
     */
    public interface Contacts {

        /**
         * The contacts column(primary display).
         * @hide
         */
        public static final String DISPLAY_NAME_PRIMARY = "display_name";

        /**
         * The contacts column(alternative display).
         * @hide
         */
        public static final String DISPLAY_NAME_ALTERNATIVE = "display_name_alt";

        /**
         * The contacts column(sort key).
         * @hide
         */
        public static final String SORT_KEY_PRIMARY = "sort_key";

        /**
         * The contacts column(alternative sort key).
         * @hide
         */
        public static final String SORT_KEY_ALTERNATIVE = "sort_key_alt";

        /**
         * The contacts column(raw contact id with name).
         * @hide
         */
        public static final String NAME_RAW_CONTACT_ID = "name_raw_contact_id";

    }

    /**
     * Columns available for email data rows.
     */
    public interface Email {
        /**
         * <P>type: TEXT</P>
         */
        public static final String ADDRESS = "data1";
    }

    /**
     * Columns available for the groups table.
     */
    public interface Groups {
        /**
         * The resource package column.
         * @hide
         */
        public static final String RES_PACKAGE = "res_package";
        /**
         * The title resource column.
         * @hide
         */
        public static final String TITLE_RES = "title_res";
    }

    /**
     * Columns available for rawcontact table.
     */
    public interface RawContacts {
        /**
        * A boolean indicating that this raw contact is considered to have verified name.
        *
        * <P>Type: INTEGER</P>
        */
        public static final String NAME_VERIFIED = "name_verified";

        /**
        * @hide
        */
        public static final String RAW_CONTACTS_TABLE_NAME = "raw_contacts";
    }

    /**
     * Contact name display preferences
     * @hide
     */
    public interface Preferences {

        /**
         * The key for the display order.
         */
        public static final String DISPLAY_ORDER = "android.contacts.DISPLAY_ORDER";

        /**
         * The key for the sort order.
         */
        public static final String SORT_ORDER = "android.contacts.SORT_ORDER";

        /**
         * Order of contacts list display: given name first.
         */
        public static final int DISPLAY_ORDER_PRIMARY = 1;

        /**
         * Order of contacts list display: family name first.
         */
        public static final int DISPLAY_ORDER_ALTERNATIVE = 2;

        /**
         * Order of contacts list sort: by the given name.
         */
        public static final int SORT_ORDER_PRIMARY = 1;

        /**
         * Order of contacts list sort: by the family name.
         */
        public static final int SORT_ORDER_ALTERNATIVE = 2;
    }

    /**
     * Intents related to the Contacts app UI.
     * @hide
     */
    public interface UI {

        /**
         * The Action to bring up Contacts Activity corresponding to default mode.
         * @hide
         */
        public static final String LIST_DEFAULT = "com.android.contacts.action.LIST_DEFAULT";

        /**
         * The action for the default contacts list tab.
         */
        public static final String LIST_ALL_CONTACTS_ACTION =
                "com.android.contacts.action.LIST_ALL_CONTACTS";

        /**
         * The action for the contacts list tab showing a group.
         * @hide
         */
        public static final String LIST_GROUP_ACTION = "com.android.contacts.action.LIST_GROUP";

        /**
         * The key for the title extra.
         * @hide
         */
        public static final String TITLE_EXTRA_KEY =
                "com.android.contacts.extra.TITLE_EXTRA";

        /**
         * String extra that filters contacts by the given text value.
         *
         * <p>Type: String</p>
         * @hide
         */
        public static final String FILTER_TEXT_EXTRA_KEY = "com.android.contacts.extra.FILTER_TEXT";

        /**
         * The key for the group name string extra.
         * @hide
         */
        public static final String GROUP_NAME_EXTRA_KEY = "com.android.contacts.extra.GROUP";

        /**
         * The action for the favorites contacts list tab.
         */
        public static final String LIST_STARRED_ACTION = "com.android.contacts.action.LIST_STARRED";

        /**
         * The action for the frequent contacts list tab.
         */
        public static final String LIST_FREQUENT_ACTION =
                "com.android.contacts.action.LIST_FREQUENT";

        /**
         * The action for the strequent contacts list tab.
         */
        public static final String LIST_STREQUENT_ACTION =
                "com.android.contacts.action.LIST_STREQUENT";

        /**
         * Similar to {@link #LIST_DEFAULT}, but we only show contacts which have phone numbers.
         */
        public static final String LIST_CONTACTS_WITH_PHONES_ACTION =
                "com.android.contacts.action.LIST_CONTACTS_WITH_PHONES";

        /**
         * The action to filter contacts, used with {@link #FILTER_TEXT_EXTRA_KEY}.
         * @hide
         */
        public static final String FILTER_CONTACTS_ACTION =
                "com.android.contacts.action.FILTER_CONTACTS";
    }

    /**
     * Defines the constants used by the Intent which activates Contact Detail.
     */
    public interface QuickContact {

        /**
         * The action for the Quick Contact panel.
         */
        public static final String ACTION_QUICK_CONTACT =
                "com.android.contacts.action.QUICK_CONTACT";

        /**
         * Extra used to specific pivot dialog location. [Integer]
         * @hide
         */
        public static final String EXTRA_MODE = "mode";

        /**
         * Extra used to indicate a list of specific MIME-types to exclude and not display.
         * @hide
         */
        public static final String EXTRA_EXCLUDE_MIMES = "exclude_mimes";

        /**
         * Small QuickContact mode.
         * @hide
         */
        public static final int MODE_SMALL = 1;

        /**
         * Medium QuickContact mode.
         * @hide
         */
        public static final int MODE_MEDIUM = 2;

        /**
         * Large QuickContact mode.
         * @hide
         */
        public static final int MODE_LARGE = 3;
    }
}
