/*
 * Base checked exception for vCard errors, with an optional detail message; each other vCard
 * exception here descends from it.
 */
package com.sonyericsson.android.socialphonebook.pim.vcard.exception;

/**
 * VCardException.
 *
 */
public class VCardException extends Exception {
    /**
     * VCardException.
     */
    public VCardException() {
    }

    /**
     * VCardException.
     *
     * @param detailMessage String
     */
    public VCardException(String detailMessage) {
        super(detailMessage);
    }
}
