/*
 * Signals vCard input that is not supported, as a VCardException with an optional message; the
 * nested-vCard error is its subtype.
 */
package com.sonyericsson.android.socialphonebook.pim.vcard.exception;

/**
 * VCardNotSupportedException.
 *
 */
public class VCardNotSupportedException extends VCardException {
    /**
     * VCardNotSupportedException.
     */
    public VCardNotSupportedException() {
    }

    /**
     * VCardNotSupportedException.
     *
     * @param detailMessage String
     */
    public VCardNotSupportedException(String detailMessage) {
        super(detailMessage);
    }
}
