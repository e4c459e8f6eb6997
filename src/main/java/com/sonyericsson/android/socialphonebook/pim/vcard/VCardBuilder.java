package com.sonyericsson.android.socialphonebook.pim.vcard;

/**
 * Receives what a {@link VCardParser} reads from a vCard.
 */
public interface VCardBuilder {
}
