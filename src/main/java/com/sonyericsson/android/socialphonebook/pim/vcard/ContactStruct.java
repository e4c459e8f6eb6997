package com.sonyericsson.android.socialphonebook.pim.vcard;

/**
 * One contact read from a vCard, as handed to a ProgressShowerListener.
 */
public class ContactStruct {
}
