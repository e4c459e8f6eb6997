/*
 * Plain holder for one call log row in the backup model. Every field starts unset: null for the
 * strings and 0 for the type. Each setter stores its argument exactly as given, with no checks or
 * conversion. Date, duration and the new flag are kept as strings; only the call type is an int.
 */
package com.sonyericsson.android.socialphonebook.backup.model;

/**
 * This class represent a call log entry.
 */
public class CallLog {
    private String mId = null;
    private String mNumber = null;
    private String mDate = null;
    private String mDuration = null;
    private String mNew;
    /**
     * Call type as an int; a CallLog that is never given a type reports 0.
     */
    private int mType;
    private String mCachedName = null;
    private String mCachedNumberType = null;
    private String mCachedNumberLabel = null;

    public String getId() {
        return mId;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getDate() {
        return mDate;
    }

    public String getDuration() {
        return mDuration;
    }

    public int getType() {
        return mType;
    }

    public String getNew() {
        return mNew;
    }

    public String getCachedName() {
        return mCachedName;
    }

    public String getCachedNumberType() {
        return mCachedNumberType;
    }

    public String getCachedNumberLabel() {
        return mCachedNumberLabel;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public void setNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    public void setDate(String mDate) {
        this.mDate = mDate;
    }

    public void setDuration(String mDuration) {
        this.mDuration = mDuration;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    /**
     * Stores the new-flag text unchanged; getNew returns it as set, or null if it was never set.
     */
    public void setNew(String newData) {
        this.mNew = newData;
    }

    public void setCachedName(String mCachedName) {
        this.mCachedName = mCachedName;
    }

    public void setCachedNumberType(String mCachedNumberType) {
        this.mCachedNumberType = mCachedNumberType;
    }

    public void setCachedNumberLabel(String mCachedNumberLabel) {
        this.mCachedNumberLabel = mCachedNumberLabel;
    }

}
