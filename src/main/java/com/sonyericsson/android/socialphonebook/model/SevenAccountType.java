package com.sonyericsson.android.socialphonebook.model;

import android.content.Context;

/**
 * Account type for 7 related accounts.
 */
public class SevenAccountType extends BaseAccountType {

    /**
     * Prefix of Seven account types
     */
    public static final String ACCOUNT_TYPE_PREFIX = "com.seven.Z7";

    /**
     * Create the account type with its supported data kinds.
     */
    public SevenAccountType(Context context, String accountType, String resPackageName) {
        this.accountType = accountType;
        // Only the summary resource package takes the given package; resPackageName stays null.
        this.resPackageName = null;
        this.summaryResPackageName = resPackageName;
        addDataKindStructuredName(context);
        addDataKindNickname(context);
        addDataKindPhone(context);
        addDataKindEmail(context);
        addDataKindStructuredPostal(context);
        addDataKindIm(context);
        addDataKindOrganization(context);
        addDataKindPhoto(context);
        addDataKindNote(context);
        addDataKindWebsite(context);

    }

    /**
     * Check whether account is supported account.
     */
    public static boolean isSupportedAccount(String accountType) {
        // A null type is never supported. Any type that begins with the prefix is supported, e.g.
        // "com.seven.Z7.mail".
        if (accountType == null) {
            return false;
        }
        return accountType.startsWith(ACCOUNT_TYPE_PREFIX);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean areContactsWritable() {
        // Always true, whatever the account type.
        return true;
    }

}
