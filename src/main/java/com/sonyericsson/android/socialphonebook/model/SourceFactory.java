package com.sonyericsson.android.socialphonebook.model;

import android.util.Log;

/**
 * A factory that creates ContactsSource objects based on the account type.
 */
public class SourceFactory {

    private static final String TAG = "SourceFactory";

    /**
     * Creates the correct ContactsSource based on the account type.
     *
     * @param accountType The account type to map
     * @param packageName The package name to the source
     * @param supportUploading whether the source supports uploading; if not, an external
     *            source is read-only
     * @return The ContactsSource
     */
    public static ContactsSource createSourceFromAccountType(final String accountType,
            final String packageName, final boolean supportUploading) {
        ContactsSource source;
        // Types are matched by exact string in this order, and the first match wins. A type not
        // listed here ends in the else branch, so a new known type must be added above it. A null
        // type fails every literal equals.
        if ("com.google".equals(accountType)) {
            source = new GoogleSource(packageName);
        } else if ("com.sonyericsson.localcontacts".equals(accountType)) {
            source = new LocalContactsSource(packageName);
        } else if ("com.android.exchange".equals(accountType)) {
            source = new ExchangeSource(packageName);
        } else if (SevenSource.isSupportedAccount(accountType)) {
            source = new SevenSource(accountType, packageName);
        } else if ("vnd.android.cursor.item/vnd.sonyericsson.syncml.account".equals(accountType)) {
            source = new SyncMLSource(packageName);
        } else if ("com.sonyericsson.att".equals(accountType)) {
            source = new ATTAddressBookSource(packageName);
        } else if (TMOCommunitySource.ACCOUNT_TYPE.equals(accountType)) {
            source = new TMOCommunitySource(packageName);
        } else if ("com.android.nttdocomo".equals(accountType)) {
            source = new DOCOMODataStorageSource(packageName);
        } else if ("com.moxier.sonyericsson.mail".equals(accountType)) {
            source = new MoxierSemcSource(packageName);
        } else {
            // Only unrecognized types reach this branch and get logged; known sources are created
            // silently.
            Log.d(TAG, "Creating external source for type=" + accountType
                    + ", packageName=" + packageName + ", supportsUploading=" + supportUploading);
            source = new ExternalSource(packageName);
            // Only external sources take their read-only state from supportUploading; every known
            // source above ignores the flag.
            source.readOnly = !supportUploading;
        }

        return source;
    }
}
