/*
 * Holds one e-mail address and its type as strings. isEmpty looks at the address only, so an entry
 * with a type but a null or empty address counts as empty.
 */
package com.sonyericsson.android.socialphonebook.backup.model;

import android.text.TextUtils;

/**
 * This class represent an e-mail address of a contact to back up or restore: the address and
 * its type code (Email.TYPE) as text.
 */
public class Email {
    private String mAddress;
    /**
     * May be null; it has no effect on isEmpty.
     */
    private String mType;

    public Email(String address, String type) {
        mAddress = address;
        mType = type;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * An e-mail without an address holds nothing worth restoring.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(mAddress);
    }
}
