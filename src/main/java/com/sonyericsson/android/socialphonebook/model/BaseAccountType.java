/*
 * Provides the generic account type used for the local account and for every contacts sync adapter
 * type that has no type of its own. The public constructor fills the type's fields and adds ten
 * common data kinds in a fixed order. Subclasses use the protected constructor and call only the
 * addDataKind methods they need. Each addDataKind method registers a DataKind with the contacts
 * provider's MIME type for that kind and returns it, so callers can adjust it further; the context
 * parameter is not used by these methods.
 */
package com.sonyericsson.android.socialphonebook.model;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

/**
 * An account type holding the common data kinds; it stands for every account type that
 * has no type of its own. Its contacts are writable when its sync adapter uploads them.
 */
public class BaseAccountType extends AccountType {

    /**
     * Set only by the public constructor. Subclasses built through the protected constructor leave
     * it false unless they override areContactsWritable.
     */
    private boolean mWritable;

    /**
     * For subclasses, which add their own kinds and tell their own writability.
     */
    protected BaseAccountType() {
    }

    /**
     * Creates a type holding all the common data kinds.
     * @param context The context.
     * @param accountType The account type.
     * @param resPackageName The package of the type's authenticator, or null.
     * @param writable Whether contacts of this type can be written.
     */
    public BaseAccountType(Context context, String accountType, String resPackageName,
            boolean writable) {
        this.accountType = accountType;
        this.resPackageName = resPackageName;
        this.summaryResPackageName = resPackageName;
        // Fixed at construction: the manager passes true for the local type and the sync adapter's
        // upload support otherwise.
        mWritable = writable;
        // The order of these calls is the order of the kinds in the type's list.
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

    @Override
    public boolean areContactsWritable() {
        return mWritable;
    }

    /**
     * Each call builds a fresh DataKind, so two types never share a kind object.
     */
    protected DataKind addDataKindStructuredName(Context context) {
        return addKind(new DataKind(StructuredName.CONTENT_ITEM_TYPE));
    }

    protected DataKind addDataKindNickname(Context context) {
        return addKind(new DataKind(Nickname.CONTENT_ITEM_TYPE));
    }

    protected DataKind addDataKindPhone(Context context) {
        return addKind(new DataKind(Phone.CONTENT_ITEM_TYPE));
    }

    protected DataKind addDataKindEmail(Context context) {
        return addKind(new DataKind(Email.CONTENT_ITEM_TYPE));
    }

    protected DataKind addDataKindStructuredPostal(Context context) {
        return addKind(new DataKind(StructuredPostal.CONTENT_ITEM_TYPE));
    }

    protected DataKind addDataKindIm(Context context) {
        return addKind(new DataKind(Im.CONTENT_ITEM_TYPE));
    }

    protected DataKind addDataKindOrganization(Context context) {
        return addKind(new DataKind(Organization.CONTENT_ITEM_TYPE));
    }

    protected DataKind addDataKindPhoto(Context context) {
        return addKind(new DataKind(Photo.CONTENT_ITEM_TYPE));
    }

    protected DataKind addDataKindNote(Context context) {
        return addKind(new DataKind(Note.CONTENT_ITEM_TYPE));
    }

    protected DataKind addDataKindWebsite(Context context) {
        return addKind(new DataKind(Website.CONTENT_ITEM_TYPE));
    }
}
