/*
 * Reports a malformed vCard line as a VCardException, optionally with a detail message; the
 * comment-line error is its subtype.
 */
package com.sonyericsson.android.socialphonebook.pim.vcard.exception;

/**
 * VCardInvalidLineException.
 *
 */
public class VCardInvalidLineException extends VCardException {
    /**
     * VCardInvalidLineException.
     */
    public VCardInvalidLineException() {
    }

    /**
     * VCardInvalidLineException.
     *
     * @param detailMessage String
     */
    public VCardInvalidLineException(String detailMessage) {
        super(detailMessage);
    }
}
