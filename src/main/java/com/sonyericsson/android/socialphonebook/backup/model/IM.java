/*
 * Holds one instant messaging handle with its type and protocol as strings, filled by the full
 * constructor or by setters after the empty one. isEmpty depends on the handle alone, so a type
 * and protocol without a handle still count as empty.
 */
package com.sonyericsson.android.socialphonebook.backup.model;

import android.text.TextUtils;

/**
 * This class represent an instant messaging address of a contact to back up or restore: the
 * handle (Im.DATA), its type code (Im.TYPE) and its protocol code (Im.PROTOCOL) as text.
 */
public class IM {
    private String mName;
    private String mType;
    /**
     * Kept as text like the type; nothing here checks that it is a known code.
     */
    private String mProtocol;

    public IM() {
    }

    public IM(String name, String type, String protocol) {
        mName = name;
        mType = type;
        mProtocol = protocol;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    /**
     * An IM address without a handle holds nothing worth restoring.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(mName);
    }
}
