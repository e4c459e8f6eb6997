/*
 * Signals a vCard version problem as a VCardException with an optional message; it extends
 * VCardException directly, not the line or support errors.
 */
package com.sonyericsson.android.socialphonebook.pim.vcard.exception;

/**
 * VCardVersionException.
 *
 */
public class VCardVersionException extends VCardException {
    /**
     * VCardVersionException.
     */
    public VCardVersionException() {
    }

    /**
     * VCardVersionException.
     *
     * @param detailMessage String
     */
    public VCardVersionException(String detailMessage) {
        super(detailMessage);
    }
}
