/*
 * Holds one phone number and its type as strings. isEmpty checks only the number, so null and ""
 * both make it empty, and the type is never looked at.
 */
package com.sonyericsson.android.socialphonebook.backup.model;

import android.text.TextUtils;

/**
 * This class represent a phone number of a contact to back up or restore: the number and its
 * type code (Phone.TYPE) as text.
 */
public class Phone {
    private String mNumber;
    /**
     * May be null; nothing checks that it is a known code.
     */
    private String mType;

    public Phone(String number, String type) {
        mNumber = number;
        mType = type;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * A phone without a number holds nothing worth restoring.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(mNumber);
    }
}
