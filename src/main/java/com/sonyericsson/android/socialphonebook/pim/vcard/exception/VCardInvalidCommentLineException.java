/*
 * Invalid-line error for comment lines; it is also a VCardInvalidLineException and a
 * VCardException, so handlers for either parent catch it.
 */
package com.sonyericsson.android.socialphonebook.pim.vcard.exception;

/**
 * VCardInvalidCommentLineException.
 *
 */
public class VCardInvalidCommentLineException extends VCardInvalidLineException {
    /**
     * VCardInvalidCommentLineException.
     */
    public VCardInvalidCommentLineException() {
        super();
    }

    /**
     * VCardInvalidCommentLineException.
     *
     * @param detailMessage String
     */
    public VCardInvalidCommentLineException(String detailMessage) {
        // The message is passed up unchanged to the parent.
        super(detailMessage);
    }
}
