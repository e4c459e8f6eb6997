/*
 * Signals a nested vCard; it extends VCardNotSupportedException, so handlers for unsupported input
 * also catch it.
 */
package com.sonyericsson.android.socialphonebook.pim.vcard.exception;

/**
 * VCardNestedException.
 *
 */
public class VCardNestedException extends VCardNotSupportedException {
    /**
     * VCardNestedException.
     */
    public VCardNestedException() {
        super();
    }

    /**
     * VCardNestedException.
     *
     * @param detailMessage String
     */
    public VCardNestedException(String detailMessage) {
        super(detailMessage);
    }
}
