/*
 * Holds one contact's name parts plus its lists of addresses, phones, emails, notes, IM addresses
 * and organizations for backup and restore. The name setters ignore null or empty input, so a part
 * that has been set can be replaced but never cleared. Each list stays null until its add method
 * creates it or a set method installs the caller's list, and the getter hands back that same list.
 * getFullName packs the five name parts into one newline-separated string, and setFullName splits
 * that string back into the same five slots.
 */
package com.sonyericsson.android.socialphonebook.backup.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class represent the contact you want to backup or restore.
 */
public class Contact {
    private String mId = null;
    private String mVersion = null;
    private String mFamilyName;
    private String mGivenName;
    private String mMiddleName;
    private String mPrefix;
    private String mSuffix;
    private ArrayList<Address> mAddress;
    private ArrayList<Phone> mPhone;
    private ArrayList<Email> mEmail;
    private ArrayList<String> mNotes;
    private ArrayList<IM> mImAddress;
    private ArrayList<Organization> mOrganization;

    /**
     * Separates the five name slots in the packed full name. Name parts must not contain it, or
     * setFullName would split them and shift every later part into the wrong slot.
     */
    private static final String CONTACT_NAME_DELIMETER = "\n";

    public String getPrefix() {
        return mPrefix;
    }

    /**
     * All five name setters use this empty-or-null guard: a blank value leaves the field
     * unchanged. setFullName relies on this to skip placeholder slots.
     */
    public void setPrefix(String prefix) {
        if (!TextUtils.isEmpty(prefix)) {
            mPrefix = prefix;
        }
    }

    public String getSuffix() {
        return mSuffix;
    }

    public void setSuffix(String suffix) {
        if (!TextUtils.isEmpty(suffix)) {
            mSuffix = suffix;
        }
    }

    public String getGivenName() {
        return mGivenName;
    }

    public void setGivenName(String givenName) {
        if (!TextUtils.isEmpty(givenName)) {
            mGivenName = givenName;
        }
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public void setMiddleName(String middleName) {
        if (!TextUtils.isEmpty(middleName)) {
            mMiddleName = middleName;
        }
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public void setFamilyName(String familyName) {
        if (!TextUtils.isEmpty(familyName)) {
            mFamilyName = familyName;
        }
    }

    public ArrayList<Organization> getOrganization() {
        return mOrganization;
    }

    public void setOrganization(ArrayList<Organization> organization) {
        mOrganization = organization;
    }

    public ArrayList<IM> getImAddresses() {
        return mImAddress;
    }

    public void addOrganization(Organization mOrganization) {
        // Creates the list on the first add; a list installed with setOrganization is appended to
        // in place.
        if (this.mOrganization == null) {
            this.mOrganization = new ArrayList<Organization>();
        }
        this.mOrganization.add(mOrganization);
    }

    public void setImAddresses(ArrayList<IM> mImAddress) {
        this.mImAddress = mImAddress;
    }

    public void addImAddresses(IM mIm) {
        if (this.mImAddress == null) {
            this.mImAddress = new ArrayList<IM>();
        }
        this.mImAddress.add(mIm);
    }

    public ArrayList<String> getNotes() {
        return mNotes;
    }

    public void setNotes(ArrayList<String> mNotes) {
        this.mNotes = mNotes;
    }

    public void addNotes(String mNote) {
        if (this.mNotes == null) {
            this.mNotes = new ArrayList<String>();
        }
        this.mNotes.add(mNote);
    }

    public ArrayList<Address> getAddresses() {
        return mAddress;
    }

    public void setAddresses(ArrayList<Address> mAddress) {
        this.mAddress = mAddress;
    }

    public void addAddress(Address mAddress) {
        if (this.mAddress == null) {
            this.mAddress = new ArrayList<Address>();
        }
        this.mAddress.add(mAddress);
    }

    public ArrayList<Email> getEmail() {
        return mEmail;
    }

    public void setEmail(ArrayList<Email> mEmail) {
        this.mEmail = mEmail;
    }

    public void addEmail(Email e) {
        if (mEmail == null) {
            mEmail = new ArrayList<Email>();
        }
        mEmail.add(e);
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    /**
     * Emits a leading delimiter, then prefix, given, middle, family and suffix, with a delimiter
     * between each pair. A null part is written as a single space so that every slot still yields
     * a token. Example: with only the given name Ann set, the result is newline, space, newline,
     * Ann, then three more newline-space pairs.
     */
    public String getFullName() {
        StringBuffer fullName = new StringBuffer();
        fullName.append(CONTACT_NAME_DELIMETER);

        if (mPrefix != null) {
            fullName.append(mPrefix);
        } else {
            fullName.append(" ");
        }
        fullName.append(CONTACT_NAME_DELIMETER);

        if (mGivenName != null) {
            fullName.append(mGivenName);
        } else {
            fullName.append(" ");
        }
        fullName.append(CONTACT_NAME_DELIMETER);

        if (mMiddleName != null) {
            fullName.append(mMiddleName);
        } else {
            fullName.append(" ");
        }
        fullName.append(CONTACT_NAME_DELIMETER);

        if (mFamilyName != null) {
            fullName.append(mFamilyName);
        } else {
            fullName.append(" ");
        }
        fullName.append(CONTACT_NAME_DELIMETER);

        if (mSuffix != null) {
            fullName.append(mSuffix);
        } else {
            fullName.append(" ");
        }

        return fullName.toString();
    }

    /**
     * StringTokenizer drops empty tokens, so the leading delimiter is skipped and the tokens fill
     * prefix, given, middle, family and suffix in order. A placeholder space trims to an empty
     * string, which the setter ignores, so in the getFullName example only the given name becomes
     * Ann. Blank slots do not clear fields that are already set, and if there are fewer than five
     * tokens the remaining parts stay as they were.
     */
    public void setFullName(String fullName) {
        StringTokenizer tokenizer = new StringTokenizer(fullName, CONTACT_NAME_DELIMETER);
        if (tokenizer.hasMoreTokens()) {
            setPrefix(tokenizer.nextToken().trim());
        }
        if (tokenizer.hasMoreTokens()) {
            setGivenName(tokenizer.nextToken().trim());
        }
        if (tokenizer.hasMoreTokens()) {
            setMiddleName(tokenizer.nextToken().trim());
        }
        if (tokenizer.hasMoreTokens()) {
            setFamilyName(tokenizer.nextToken().trim());
        }
        if (tokenizer.hasMoreTokens()) {
            setSuffix(tokenizer.nextToken().trim());
        }
    }

    public ArrayList<Phone> getPhone() {
        return mPhone;
    }

    public void setPhone(ArrayList<Phone> phone) {
        this.mPhone = phone;
    }

    public void addPhone(Phone phone) {
        if (this.mPhone == null) {
            this.mPhone = new ArrayList<Phone>();
        }
        this.mPhone.add(phone);
    }

}
