/*
 * Builds the platform's sync settings intent with the contacts authority as a filter.
 */
package com.sonyericsson.android.socialphonebook.util;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Settings;

/**
 * Builds the intents that open other applications' screens.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * @return an intent that opens the platform's accounts and sync settings, limited to the
     *         accounts that sync contacts
     */
    public static Intent getAccountsAndSyncSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
        // EXTRA_AUTHORITIES takes an array; its single entry keeps the screen to accounts that
        // sync through the contacts provider.
        intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[] {
            ContactsContract.AUTHORITY
        });
        return intent;
    }
}
