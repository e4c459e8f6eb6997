/*
 * Resolves how contact names are displayed and sorted. Each getter passes its settings key and two
 * boolean resources to getOrder. getOrder derives the default from one resource and reads
 * Settings.System only when the other resource lets the user change the order. The shared instance
 * from getInstance keeps the application context when there is one, so a static reference to it
 * does not pin the caller's context.
 */
package com.sonyericsson.android.socialphonebook.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.sonyericsson.android.socialphonebook.R;

/**
 * The user's choice of how contact names are shown (display order) and sorted (sort order).
 * Stands in for the platform's hidden ContactsContract.Preferences: the choice is read from the
 * system settings under the keys the platform uses, falling back to this application's defaults.
 * Where the configuration does not let the user change an order, its default always holds.
 */
public final class ContactsPreferences {

    /** Names shown given name first. */
    public static final int DISPLAY_ORDER_PRIMARY = 1;
    /** Names sorted by given name. */
    public static final int SORT_ORDER_PRIMARY = 1;
    /** Either order with the family name first. */
    private static final int ORDER_ALTERNATIVE = 2;

    /** The system settings keys of the two orders. */
    static final String DISPLAY_ORDER = "android.contacts.DISPLAY_ORDER";
    static final String SORT_ORDER = "android.contacts.SORT_ORDER";

    /**
     * Created lazily by getInstance and never replaced; contexts passed to later calls are
     * ignored.
     */
    private static ContactsPreferences sInstance;

    private final Context mContext;

    /**
     * @param aContext a context
     */
    public ContactsPreferences(Context aContext) {
        // Falls back to the given context when it has no application context, so mContext is set
        // for any non-null argument.
        mContext = aContext.getApplicationContext() != null
                ? aContext.getApplicationContext() : aContext;
    }

    /**
     * @param aContext a context
     * @return the shared instance
     */
    public static synchronized ContactsPreferences getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new ContactsPreferences(aContext);
        }
        return sInstance;
    }

    /**
     * @return DISPLAY_ORDER_PRIMARY, or 2 for family name first
     */
    public int getDisplayOrder() {
        return getOrder(DISPLAY_ORDER, R.bool.config_display_order_user_changeable,
                R.bool.config_default_display_order_primary);
    }

    /**
     * @return SORT_ORDER_PRIMARY, or 2 for family name first
     */
    public int getSortOrder() {
        return getOrder(SORT_ORDER, R.bool.config_sort_order_user_changeable,
                R.bool.config_default_sort_order_primary);
    }

    /**
     * Reads an order: the default unless the user may change it and has stored a choice.
     */
    private int getOrder(String aKey, int aChangeableRes, int aDefaultPrimaryRes) {
        // Both primary constants are 1, so SORT_ORDER_PRIMARY serves display order too. Example:
        // config_default_display_order_primary true gives 1, false gives 2.
        int defaultOrder = mContext.getResources().getBoolean(aDefaultPrimaryRes)
                ? SORT_ORDER_PRIMARY : ORDER_ALTERNATIVE;
        if (!mContext.getResources().getBoolean(aChangeableRes)) {
            return defaultOrder;
        }
        ContentResolver resolver = mContext.getContentResolver();
        // A missing or non-integer setting yields defaultOrder. Any stored integer is returned as
        // it is, without a range check.
        return Settings.System.getInt(resolver, aKey, defaultOrder);
    }
}
