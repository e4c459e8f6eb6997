/*
 * Holds a contact's company name, title and type as strings. They are all null until set, since
 * only the implicit no-argument constructor exists.
 */
package com.sonyericsson.android.socialphonebook.backup.model;

import android.text.TextUtils;

/**
 * This class represent an organization of a contact to back up or restore: the company name,
 * the contact's title there and its type code (Organization.TYPE) as text.
 */
public class Organization {
    private String mOrganization;
    private String mTitle;
    private String mType;

    public String getOrganization() {
        return mOrganization;
    }

    public void setOrganization(String organization) {
        mOrganization = organization;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * Empty when both the name and the title are, the rule the reader keeps rows by.
     */
    public boolean isEmpty() {
        // Either part alone keeps the row, so a title with no company name is not empty.
        return TextUtils.isEmpty(mOrganization) && TextUtils.isEmpty(mTitle);
    }
}
