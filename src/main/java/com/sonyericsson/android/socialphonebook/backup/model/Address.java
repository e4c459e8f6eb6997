/*
 * Holds one postal address as plain strings, set through the constructor or the setters, with
 * isEmpty telling whether any address text is present. Every field may be null, and the
 * no-argument constructor leaves them all null, so a fresh instance is empty.
 */
package com.sonyericsson.android.socialphonebook.backup.model;

import android.text.TextUtils;

/**
 * This class represent a postal address of a contact to back up or restore. The state field
 * holds StructuredPostal.REGION; the type is the StructuredPostal.TYPE code as text.
 */
public class Address {
    private String mPoBox;
    private String mStreet;
    private String mCity;
    private String mState;
    private String mPostalCode;
    private String mCountry;
    private String mType;

    public Address() {
    }

    public Address(String poBox, String street, String city, String state, String postalCode,
            String country, String type) {
        mPoBox = poBox;
        mStreet = street;
        mCity = city;
        mState = state;
        mPostalCode = postalCode;
        mCountry = country;
        mType = type;
    }

    public String getPoBox() {
        return mPoBox;
    }

    public void setPoBox(String poBox) {
        mPoBox = poBox;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * Empty when no part of the address itself is set; the type alone is no address.
     */
    public boolean isEmpty() {
        // TextUtils.isEmpty treats null and "" alike, so an address read with missing columns
        // counts as empty. Any one non-empty part, even just the country, makes the address
        // non-empty.
        return TextUtils.isEmpty(mPoBox) && TextUtils.isEmpty(mStreet)
                && TextUtils.isEmpty(mCity) && TextUtils.isEmpty(mState)
                && TextUtils.isEmpty(mPostalCode) && TextUtils.isEmpty(mCountry);
    }
}
