/*
 * Defines the SIM contacts account type: a fixed type name, resources and label from the
 * authenticator's package, only the name and phone data kinds, and contacts that are always
 * writable.
 */
package com.sonyericsson.android.socialphonebook.model;

import android.content.Context;
import android.net.Uri;

/**
 * The account type of the contacts kept on the SIM card (its abbreviated dialing numbers): a
 * name and a phone number each, written through the SIM phonebook.
 */
public class AdnAccountType extends BaseAccountType {

    /** The account type of SIM contacts. */
    public static final String ACCOUNT_TYPE = "com.sonyericsson.adncontacts";

    /** The SIM phonebook; its rows are addressed by their SIM index. */
    public static final Uri ADN_URI = Uri.parse("content://icc/adn");

    /**
     * Creates the type.
     * @param context The context.
     * @param resPackageName The package of the type's authenticator, or null.
     */
    public AdnAccountType(Context context, String resPackageName) {
        this.accountType = ACCOUNT_TYPE;
        this.resPackageName = resPackageName;
        // The label comes from the same package as the resources, so the authenticator label id
        // that the manager sets is resolved there.
        this.summaryResPackageName = resPackageName;
        // Only the name and phone kinds are added. The protected no-argument constructor runs
        // first and adds none.
        addDataKindStructuredName(context);
        addDataKindPhone(context);
    }

    @Override
    public boolean areContactsWritable() {
        return true;
    }
}
