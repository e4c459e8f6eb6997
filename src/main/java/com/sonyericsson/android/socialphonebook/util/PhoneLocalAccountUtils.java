package com.sonyericsson.android.socialphonebook.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.sql.Timestamp;

/**
 * Utilities for using Phone local account.
 */
public class PhoneLocalAccountUtils {
    private static final String TAG = "PhoneLocalAccountUtils";

    /**
     * Selection arguments must be given in this order: account name first, then account type.
     */
    private static final String CLAUSE = ContactsContract.Settings.ACCOUNT_NAME
            + "=? AND " + ContactsContract.Settings.ACCOUNT_TYPE + " = ?";

    @Deprecated
    public static synchronized String getSourceId() {
        // This returns the current time in milliseconds as a decimal string; two calls in the same
        // millisecond return the same value.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        return String.valueOf(ts.getTime());
    }

    /**
     * Returns true if given account type belongs to Local.
     * @param accountType account type.
     * @param accountName account name.
     * @return true if given account type belongs to Local.
     */
    public static boolean isPhoneLocalAccount(String accountType, String accountName) {
        // Only the account type decides the result; the account name is ignored.
        return "com.sonyericsson.localcontacts".equals(accountType);
    }

    /**
     * Returns true if the Phone local account authenticator is installed.
     * @param aContext The context.
     * @return true if the Phone local account authenticator is installed.
     */
    public static boolean isApplicationInstalled(Context aContext) {
        AccountManager am = (AccountManager) aContext
                .getSystemService(Context.ACCOUNT_SERVICE);
        AuthenticatorDescription[] descs = am.getAuthenticatorTypes();
        for (AuthenticatorDescription desc : descs) {
            // Both the authenticator type and the package that provides it must match.
            if (desc.type.equals("com.sonyericsson.localcontacts")
                    && desc.packageName.equals("com.sonyericsson.localcontacts")) {
                return true;
            }
        }
        SpbLog.w(TAG,
                "AccountManager didn't have proper Phone local account authenticator.");
        return false;
    }

    /**
     * Returns true if the phone local account exists.
     * @param aContext The context.
     * @return true if the Phone local account exists.
     */
    public static boolean isPhoneLocalAccountExists(Context aContext) {
        return getPhoneLocalAccountName(aContext) != null;
    }

    /**
     * Returns the Phone local account name.
     * @param aContext The context.
     * @return the phone local account name. Returns null if the account doesn't exist.
     */
    public static String getPhoneLocalAccountName(Context aContext) {
        String result = null;
        AccountManager am = (AccountManager) aContext
                .getSystemService(Context.ACCOUNT_SERVICE);
        // When several accounts of this type exist, only the first one's name is returned.
        Account[] accounts = am.getAccountsByType("com.sonyericsson.localcontacts");
        if (accounts.length != 0) {
            SpbLog.d(TAG, "the PhoneLocalAccount already exists.");
            result = accounts[0].name;
        }
        return result;
    }

    /**
     * Add Phone local account.
     * @param aContext The context.
     */
    public static void addAccount(Context aContext) {
        AccountManager am = (AccountManager) aContext
                .getSystemService(Context.ACCOUNT_SERVICE);

        // This name and type must match the selection arguments below and the values in
        // insertSettings, so the update and the insert target the same settings row.
        Account account = new Account("Phone contacts",
                "com.sonyericsson.localcontacts");
        am.addAccountExplicitly(account, null, null);
        // Default settings for the new account.
        ContentValues cv = new ContentValues();
        // Ungrouped contacts of the account are made visible, and the account is marked for sync.
        cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
        cv.put(ContactsContract.Settings.SHOULD_SYNC, true);
        // Insert the settings if there was no existing row to update.
        int result = aContext.getContentResolver().update(
                ContactsContract.Settings.CONTENT_URI, cv, CLAUSE,
                new String[] {
                        "Phone contacts",
                        "com.sonyericsson.localcontacts"
                });
        // The settings row is updated first and inserted only when no row matched, so repeated
        // calls do not add a second row this way.
        if (result == 0) {
            insertSettings(aContext.getContentResolver());
        }
    }

    /**
     * Insert Phone local account settings.
     * @param resolver The content resolver.
     */
    private static void insertSettings(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
        values.put(ContactsContract.Settings.SHOULD_SYNC, true);
        values.put(ContactsContract.Settings.ACCOUNT_NAME,
                "Phone contacts");
        values.put(ContactsContract.Settings.ACCOUNT_TYPE,
                "com.sonyericsson.localcontacts");
        Uri result = resolver.insert(ContactsContract.Settings.CONTENT_URI,
                values);
        // A failed insert is only logged; the caller is not told.
        if (result == null) {
            Log.e(TAG, "could not add phone local account settings.");
        }

    }
}
